/*
 * Sends a GET or POST through OkHttp off the calling thread and reports the parsed result or
 * failure to an optional Listener. start rejects a call while busy, stores url, method and
 * listener, and runs the Task that callFactory builds around this object as its Callback. That
 * task calls load to perform the request, onSuccess or onError to reach the listener, and onFinish
 * to clear per-request state.
 */
package com.pelrorio.http;

import com.pelrorio.http.call.Provider;
import com.pelrorio.http.call.ProviderRegistry;
import com.pelrorio.task.Callback;
import com.pelrorio.task.Task;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.net.ConnectException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public abstract class HttpRequest<D> implements Callback<D> {
    protected Provider<D> callFactory = ProviderRegistry.createProvider();
    // form fields sent as the POST body
    protected Map<String, String> formFields;
    /**
     * Locations followed so far in the current request; null until the first redirect and reset to
     * null by onFinish.
     */
    protected Set<String> redirects;

    protected String url;
    protected HttpMethod method;
    protected Listener<D> listener;
    /**
     * Connect timeout in milliseconds.
     */
    protected int timeout = 10000;
    /**
     * Set in start and cleared only in onFinish, so a second start before the task finishes
     * reports an error instead of sending.
     */
    protected boolean busy = false;

    /**
     * Called by request only for status 200 to 299, with a response that is closed as soon as it
     * returns.
     */
    protected abstract D parse(Response response);

    public HttpRequest() {}

    /**
     * The fields are set before the task starts, because load() reads url and method on the task's
     * thread. While a request runs, a further one fails at once and leaves them alone.
     */
    private void start(String url, HttpMethod method, Listener<D> listener) {
        if(busy) {
            if(listener != null)
                listener.onError(new ConnectException("Connection is busy for " + this.url));
            return;
        }
        busy = true;
        this.url = url;
        this.method = method;
        this.listener = listener;

        Task<D> task = callFactory.create(this);
        task.execute();
    }

    /**
     * With formFields null or empty this yields an empty form body, which OkHttp still accepts for
     * POST, where a null body would be rejected.
     */
    private RequestBody buildBody() {
        FormBody.Builder builder = new FormBody.Builder();

        if(formFields != null) {
            for(Map.Entry<String, String> entry : formFields.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();

                builder.add(key, value);
            }
        }

        return builder.build();
    }

    /**
     * Runs on the task's thread and starts from the url stored by start; redirect targets are
     * fetched by request's own recursion.
     */
    @Override
    public final D load() throws IOException {
        return request(url);
    }

    @Override
    public final void onSuccess(D data) {
        if(this.listener != null)
            this.listener.onSuccess(data);
    }

    @Override
    public final void onError(Throwable error) {
        if(this.listener != null)
            this.listener.onError(error);
    }

    @Override
    public void onFinish() {
        this.formFields = null;
        this.redirects = null;
        this.busy = false;
    }

    public final void get(String url) {
        start(url, HttpMethod.GET, null);
    }

    public final void getAsync(String url, Listener<D> listener) {
        start(url, HttpMethod.GET, listener);
    }

    /**
     * Blocks the calling thread; an IOException from the call, or a ConnectException for an
     * unusable redirect or a non-2xx status, goes straight to the caller.
     */
    protected final D request(String urlString) throws IOException {
        Response response = null;

        try {
            Request request;
            switch(method) {
                case GET:
                    request = new Request.Builder().url(urlString).method("GET", null).build();
                    break;
                case POST:
                    request = new Request.Builder().url(urlString).method("POST", buildBody()).build();
                    break;
                default:
                    throw new ConnectException("Unsupported request method: " + method + " for " + url);
            }

            // connect timeout, taken in milliseconds
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            // OkHttp rejects a negative timeout, and one over Integer.MAX_VALUE ms as too large.
            clientBuilder.connectTimeout(timeout, TimeUnit.MILLISECONDS);
            OkHttpClient client = clientBuilder.build();

            response = client.newCall(request).execute();

            boolean redirected;

            // Only 300 to 303, 307 and 308 count as redirects; 304 and every other non-2xx code
            // end in the status error below.
            switch(response.code()) {
                case 308:
                case 307:
                case 300:
                case 301:
                case 302:
                case 303:
                    redirected = true;
                    break;
                default:
                    redirected = false;
            }

            if(redirected) {
                String location = response.header("Location");

                if(location != null) {
                    // The starting url is never added, only Locations, so a loop is caught when a
                    // Location repeats: A redirecting to B and B back to A records B, then A, and
                    // fails when A points to B again.
                    if(redirects == null) {
                        redirects = new HashSet<String>();
                    } else if(redirects.contains(location)) {
                        throw new ConnectException("Cyclic Redirect for " + url);
                    }

                    redirects.add(location);

                    // Each redirect level keeps its own response open until the recursive call
                    // returns and its finally closes it.
                    return request(location);
                } else {
                    throw new ConnectException("Incorrect Redirect for " + url);
                }
            } else if(response.code() >= 200 && response.code() < 300) {
                // parse must read the body here, because the finally block closes the response
                // right after.
                return parse(response);
            } else {
                throw new ConnectException("HTTP status code " + response.code() + " for " + url);
            }
        } finally {
            if(response != null)
                response.close();
        }
    }
}
