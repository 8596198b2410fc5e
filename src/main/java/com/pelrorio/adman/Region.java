/*
 * Ad server regions, each with a base host used by AdRequest.buildUrl and a separate statistics
 * host; AdRequest falls back to EUROPE when no region is given.
 */
package com.pelrorio.adman;

public enum Region {

    EUROPE("https://x.adserver.example", "https://xs.adserver.example"),
    GLOBAL("https://x3.adserver.example", "https://xs3.adserver.example"),
    DEVELOP("http://x.dev.example", "http://xs.dev.example"),
    VOICE("https://voice.adserver.example/x", "https://voice.adserver.example/xs");

    public final String baseUrl;
    public final String statsUrl;

    Region(String baseUrl, String statsUrl) {
        this.baseUrl = baseUrl;
        this.statsUrl = statsUrl;
    }
}
