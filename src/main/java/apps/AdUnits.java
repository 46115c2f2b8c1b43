package apps;

/**
 * The app's ad units, for both screens.
 */
public class AdUnits {
    public static final String bannerId = "ca-app-pub-3940256099942544/6300978111";
    public static final String interstitialId = "ca-app-pub-3940256099942544/1033173712";
}
