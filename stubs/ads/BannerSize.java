package ads;

import android.content.Context;

/**
 * Stand-in for the ads library's banner size, in dp: the given width, and a banner's usual
 * height of 50.
 */
public class BannerSize {
    final int width;
    final int height;

    BannerSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static BannerSize getAdaptiveSize(Context context, int widthDp) {
        return new BannerSize(widthDp, 50);
    }
}
