package com.google.android.gms.ads.initialization;

/**
 * Stand-in for the ads library's initialisation status.
 */
public class InitializationStatus {
}
