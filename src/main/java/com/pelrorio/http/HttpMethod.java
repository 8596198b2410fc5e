/*
 * Two request methods HttpRequest can send, each with a lowercase name.
 */
package com.pelrorio.http;

public enum HttpMethod {
    GET("get"),
    POST("post");

    public final String path;

    HttpMethod(String path) {
        this.path = path;
    }
}
