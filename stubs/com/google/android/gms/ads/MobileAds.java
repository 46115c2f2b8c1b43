package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.initialization.InitializationStatus;

/**
 * Stand-in for the mobile ads library's entry point. No ad service runs here: initialising
 * reports done on the main thread after the call has returned.
 */
public class MobileAds {
    /**
     * The ads library's version.
     */
    public static String getVersionString() {
        return "stand-in";
    }

    /**
     * Initialises the library and reports to the listener.
     */
    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationComplete(new InitializationStatus());
            }
        });
    }
}
