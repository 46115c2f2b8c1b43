package com.example.splashscreen;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import consent.ConsentPlatform;

/**
 * Stand-in for the consent service. Gathering settles consent with no form and no error,
 * reported on the main thread after the call has returned; ads may be requested from then on.
 * The user is one who must be offered privacy options.
 */
public class ConsentManager {
    public interface OnConsentGatheringCompleteListener {
        void consentGatheringComplete(ConsentPlatform.FormError error);
    }

    private static ConsentManager instance;
    private volatile boolean settled;

    public static synchronized ConsentManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentManager();
        }
        return instance;
    }

    public void gatherConsent(Activity activity, final OnConsentGatheringCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                settled = true;
                listener.consentGatheringComplete(null);
            }
        });
    }

    public boolean canRequestAds() {
        return settled;
    }

    public boolean isPrivacyOptionsRequired() {
        return true;
    }
}
