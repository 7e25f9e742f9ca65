/*
 * URL-encodes a value with ApiUrls.urlEncode, appends it to the given builder and returns the
 * builder's full text. The builder keeps the appended value, and build and buildUrl only forward
 * here.
 */
package com.taldalio.api;

public abstract class UrlBuilder {
     public static String encodeAndAppend(String urlParam, StringBuilder baseUrl) {
        baseUrl.append(ApiUrls.urlEncode(urlParam));
        return baseUrl.toString();
    }

    /** Same as encodeAndAppend. */
    public static String build(String urlParam, StringBuilder baseUrl) {
        return encodeAndAppend(urlParam, baseUrl);
    }

    /** Same as encodeAndAppend. */
    public static String buildUrl(String urlParam, StringBuilder baseUrl) {
        return encodeAndAppend(urlParam, baseUrl);
    }
}
