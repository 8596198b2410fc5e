/*
 * Identifiers sent with ad requests. The device and Android ids are fixed at construction and may
 * be null. UserIdResolver later fills advertisingId from a background thread and then sets
 * resolved.
 */
package com.pelrorio.adman;

public final class UserId {

    public final String deviceId;
    public final String androidId;
    public String advertisingId = null;
    public boolean resolved;

    public UserId(String deviceId, String androidId) {
        this.deviceId = deviceId;
        this.androidId = androidId;
    }

    @Override
    public final String toString() {
        return "UserId {" +
                "\n\tadvertisingId=" + advertisingId +
                ",\n\tdeviceId=" + deviceId +
                ",\n\tandroidId=" + androidId +
                ",\n}";
    }
}
