/*
 * Stand-in for Facebook Audience Network (com.facebook.ads): the callbacks of a native ad load.
 * With the stand-ins only onError is ever called (AdError.NO_FILL).
 */
package com.facebook.ads;

public interface NativeAdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);

    void onMediaDownloaded(Ad ad);
}
