// Stands in for the Google Mobile Ads SDK's ad request; it carries nothing, as no request is sent.
package com.google.android.gms.ads;

public final class AdRequest {

    public static final class Builder {
        /** Builds the request. */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
