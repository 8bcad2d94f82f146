/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads.nativead): a loaded native ad and its
 * texts. The stand-in loader never loads one, so no instance is ever handed to the project's code.
 */
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {

    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract void destroy();

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
