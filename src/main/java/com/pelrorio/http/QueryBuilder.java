/*
 * Builds a URL by appending URL-encoded key=value pairs to a base URL. Pairs come out in HashMap
 * order, not insertion order, and keys whose value is null are left out; with no usable pair the
 * base URL is returned as is.
 */
package com.pelrorio.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public final class QueryBuilder {
    private String baseUrl;
    private Map<String, String> params;

    public QueryBuilder(String baseUrl) {
        this.baseUrl = baseUrl;

        params = new HashMap<>();
    }

    public final void put(String key, Object value) {
        if(value == null) {
            params.put(key, null);
        } else {
            params.put(key, String.valueOf(value));
        }
    }

    @Override
    public final String toString() {
        // The first pair always gets '?', so the base is taken to have no query yet; base /p with
        // q set to a b gives /p?q=a+b.
        if(params.isEmpty())
            return baseUrl;

        StringBuilder url = new StringBuilder(baseUrl);
        String oper = "?";

        for(String key : params.keySet()) {
            String value = params.get(key);

            if(value != null) {
                try {
                    String encodedName = URLEncoder.encode(key, "UTF-8");
                    String encodedValue = URLEncoder.encode(value, "UTF-8");

                    url.append(oper).append(encodedName).append("=").append(encodedValue);
                    oper = "&";
                } catch (UnsupportedEncodingException ignored) {

                }
            }
        }

        return url.toString();
    }
}
