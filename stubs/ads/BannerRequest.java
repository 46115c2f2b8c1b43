package ads;

/**
 * Stand-in for the ads library's ad request.
 */
public class BannerRequest {
    public static class Builder {
        public BannerRequest build() {
            return new BannerRequest();
        }
    }
}
