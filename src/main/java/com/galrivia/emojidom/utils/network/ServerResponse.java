/*
 * Holds an HTTP response's header map, status code and body text, and answers header queries for
 * the package's network code. Each header getter looks up one exact key and returns that header's
 * whole value list, or null. The content-type checks scan every Content-Type value for a
 * substring. The body is set separately after construction and stays null until setResponseBody is
 * called.
 */
package com.galrivia.emojidom.utils.network;

import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerResponse {
    /**
     * Marks a response with no known status; the no-argument constructor sets it.
     */
    public static final int SC_UNDEFINED = -1;

    private Map<String, List<String>> mHeaders;
    private String mResponseBody;
    private int mStatusCode;

    /**
     * The map is stored as given; a null map is allowed and makes every header getter return null.
     */
    ServerResponse(Map<String, List<String>> headers, int statusCode) {
        mHeaders = headers;
        mStatusCode = statusCode;
    }
    
    /**
     * Empty response: every header getter returns null because the empty map has no keys, and the
     * status is SC_UNDEFINED.
     */
    ServerResponse() {
        mHeaders = new HashMap<>();
        mStatusCode = SC_UNDEFINED;
    }

    int getStatusCode() {
        return mStatusCode;
    }
    
    String getResponseBodyString() {
        return mResponseBody;
    }
    
    void setResponseBody(String responseBodyString) {
        this.mResponseBody = responseBodyString;
    }
    
    boolean isImageTypeResponse() {
        // Substring match, so any image subtype such as image/png or image/jpeg counts.
        return contentTypeHeaderContains("image/");
    }
    
    boolean isZipTypeResponse() {
        return contentTypeHeaderContains("application/zip");
    }
    
    boolean isJsonTypeResponse() {
        return contentTypeHeaderContains("application/json");
    }
    
    @Nullable
    List<String> getContentTypeHeaderValues() {
        // HashMap lookup is by the exact key, so a map keyed "content-type" in another case yields
        // null here.
        return mHeaders != null ? mHeaders.get("Content-Type") : null;
    }
    
    @Nullable 
    List<String> getEntityTagHeaderValues() {
        return mHeaders != null ? mHeaders.get("ETag") : null;
    }

    @Nullable
    List<String> getCookieHeaderValues() {
        return mHeaders != null ? mHeaders.get("Set-Cookie") : null;
    }

    @Nullable
    List<String> getRetryAfterHeaderValues() {
        return mHeaders != null ? mHeaders.get("Retry-After") : null;
    }

    @Nullable
    List<String> getExpiresHeaderValues() {
        return mHeaders != null ? mHeaders.get("Expires") : null;
    }

    @Nullable
    List<String> getUserInfoHeaderValues() {
        return mHeaders != null ? mHeaders.get("User-Info") : null;
    }

    @Nullable
    List<String> getPriceUpdateHeaderValues() {
        return mHeaders != null ? mHeaders.get("Price-Update") : null;
    }

    /**
     * Returns true at the first value that contains text. For example, ["text/html",
     * "application/json; charset=utf-8"] matches "application/json" on the second value. A null
     * list or no match returns false.
     */
    private boolean contentTypeHeaderContains(String text) {
        List<String> headerValueList = getContentTypeHeaderValues();
        if (headerValueList == null) {
            return false;
        } else {
            for (String headerValue: headerValueList) {
                if (headerValue.contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
