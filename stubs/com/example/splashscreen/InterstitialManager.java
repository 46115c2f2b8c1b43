package com.example.splashscreen;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the interstitial ad manager. There is no ad service here, so it never has an ad
 * loaded and never shows one. A Listener hears onConsentUpdated once consent is settled.
 */
public class InterstitialManager {
    public interface InterstitialListener {
        void onInterstitialClosed();
    }

    public interface Listener extends InterstitialListener {
        void onConsentUpdated();
    }

    private final Activity activity;
    private boolean enabled = true;

    public static void initialize(Context context) {
    }

    public InterstitialManager(Activity activity, String adUnitId, boolean autoShow) {
        this.activity = activity;
    }

    public void setListener(final InterstitialListener listener) {
        if (listener instanceof Listener && ConsentManager.getInstance(activity).canRequestAds()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ((Listener) listener).onConsentUpdated();
                }
            });
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setAutoShow(boolean autoShow) {
    }

    public void setResumed(boolean resumed) {
    }

    public void setHidden(boolean hidden) {
    }

    public boolean isLoaded() {
        return false;
    }

    public boolean canShow() {
        return false;
    }

    public void show() {
    }
}
