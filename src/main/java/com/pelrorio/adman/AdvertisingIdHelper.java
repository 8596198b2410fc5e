/*
 * get throws IllegalStateException on every call, so callers must catch it and no Info is ever
 * filled here.
 */
package com.pelrorio.adman;

import android.content.Context;

/**
 * Reads the advertising id that Google Play services keep. This build has no Play services
 * client, so get always fails and UserIdResolver leaves the id null.
 */
final class AdvertisingIdHelper {

    static final class Info {
        String id;
        boolean limitAdTracking;
    }

    static Info get(Context context) throws Exception {
        throw new IllegalStateException("Google Play services are not available");
    }
}
