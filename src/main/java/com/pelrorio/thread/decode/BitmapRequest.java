/*
 * HTTP request whose result is the response body decoded by BitmapFactory into a Bitmap, typed as
 * Object.
 */
package com.pelrorio.thread.decode;

import android.graphics.BitmapFactory;

import com.pelrorio.http.HttpRequest;

import okhttp3.Response;

public final class BitmapRequest extends HttpRequest {
    @Override
    public final Object parse(Response response) {
        return BitmapFactory.decodeStream(response.body().byteStream());
    }
}
