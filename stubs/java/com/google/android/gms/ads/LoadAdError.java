/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads): the error an ad load reports. The
 * stand-ins only ever report a no-fill error (code 3).
 */
package com.google.android.gms.ads;

public class LoadAdError {
    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /** A no-fill error: the answer of every load, since no ad is served. */
    static LoadAdError noFill() {
        return new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No ad to show.");
    }

    @Override
    public String toString() {
        return "LoadAdError{code=" + code + ", message=" + message + "}";
    }
}
