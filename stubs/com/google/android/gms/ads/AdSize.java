package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ads library's banner size, in dp: the given width, and a banner's usual
 * height of 50.
 */
public class AdSize {
    final int width;
    final int height;

    AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
        return new AdSize(widthDp, 50);
    }
}
