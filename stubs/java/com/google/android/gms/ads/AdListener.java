/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads): the ad event callbacks. Every method
 * is empty, so a caller overrides only the events it cares about. With the stand-ins only
 * onAdFailedToLoad is ever called (no fill).
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClicked() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(LoadAdError adError) {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
