/*
 * Receives the outcome of an HttpRequest: a parsed result or an error.
 */
package com.pelrorio.http;

public interface Listener<D> {
    void onSuccess(D response);
    void onError(Throwable error);
}
