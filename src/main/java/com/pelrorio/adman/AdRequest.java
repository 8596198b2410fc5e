/*
 * Holds the parameters of one ad request and turns them into the VAST request URL. The constructor
 * fills in defaults for a missing region, position or media type. buildUrl joins the region host
 * with the placement and variant path, then adds identity and filter query parameters and any
 * extra params.
 */
package com.pelrorio.adman;

import com.pelrorio.http.QueryBuilder;

import java.util.Map;

public final class AdRequest {

    public final Integer placementId;
    public final Integer variantId;
    public final Region region;
    public final AdPosition position;
    public final AdMediaType type;
    public final Integer adsCount;
    public final Integer maxDuration;
    public final Integer preview;

    /**
     * build passes every field through to the constructor, so an unset region, position or type
     * also gets its default there.
     */
    public static final class AdRequestBuilder {

        public Integer placementId;
        private Integer variantId;
        public Region region;
        private AdPosition position;
        private AdMediaType type;
        private Integer adsCount;
        private Integer maxDuration;
        Integer preview;

        public AdRequest build() {
            return new AdRequest(placementId, variantId, region, position, type, adsCount, maxDuration, preview);
        }
    }

    /**
     * A null region, position or type becomes EUROPE, ANY or AUDIO; the other Integer fields stay
     * null.
     */
    public AdRequest(Integer placementId, Integer variantId, Region region, AdPosition position, AdMediaType type, Integer adsCount, Integer maxDuration, Integer preview) {
        this.placementId = placementId;
        this.variantId = variantId;
        this.region = region == null ? Region.EUROPE : region;
        this.position = position == null ? AdPosition.ANY : position;
        this.type = type == null ? AdMediaType.AUDIO : type;
        this.adsCount = adsCount;
        this.maxDuration = maxDuration;
        this.preview = preview;
    }

    /**
     * userId must not be null, because its three ids are read directly; any of those ids may
     * itself be null. position and type are never null here, thanks to the constructor defaults.
     */
    public final String buildUrl(UserId userId, Map<String, String> params) {
        // Example: placement 12 with variant 3 gives baseUrl + "/v2/vast/12/3.xml". Without a
        // variant it gives baseUrl + "/v2/vast/12.xml".
        // The system property adman.server, when set, replaces the region's host, e.g. with a
        // local stand-in server.
        String url = System.getProperty("adman.server", region.baseUrl) + "/v2/vast/" + placementId;
        if (variantId != null) {
            url += "/" + variantId;
        }
        url += ".xml";

        QueryBuilder builder = new QueryBuilder(url);
        builder.put("device_id", userId.deviceId);
        builder.put("android_id", userId.androidId);
        builder.put("advertising_id", userId.advertisingId);
        builder.put("preview", preview);
        builder.put("slot_id", position.value);
        builder.put("type", type.value);
        builder.put("ads_count", adsCount);
        builder.put("max_duration", maxDuration);

        // Extra entries go in after the fixed keys; from load this adds the version.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.put(entry.getKey(), entry.getValue());
        }

        return builder.toString();
    }


}
