/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads): an ad request. It only carries what
 * the callers put in it; no request ever leaves the device, because no ad is served.
 */
package com.google.android.gms.ads;

import android.location.Location;

public class AdRequest {
    /** The code a load reports when there is no ad to show. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private final Location location;

    private AdRequest(Builder builder) {
        this.location = builder.location;
    }

    public static class Builder {
        private Location location;

        public Builder() {
        }

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
