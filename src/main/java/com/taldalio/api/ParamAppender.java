/*
 * URL-encodes a value with ApiUrls.urlEncode, appends it and then a separator to the given
 * builder, and returns that same builder for chaining. The other two methods only forward to it.
 */
package com.taldalio.api;

public abstract class ParamAppender {
    /**
     * The separator follows the value, so the last parameter added leaves a trailing separator.
     */
    public static StringBuilder encodeAndAppendWithSeparator(String urlParam, StringBuilder baseUrl, String separator) {
        baseUrl.append(ApiUrls.urlEncode(urlParam));
        baseUrl.append(separator);
        return baseUrl;
    }

    /** Same as encodeAndAppendWithSeparator. */
    public static StringBuilder append(String urlParam, StringBuilder baseUrl, String separator) {
        return encodeAndAppendWithSeparator(urlParam, baseUrl, separator);
    }

    /** Same as encodeAndAppendWithSeparator. */
    public static StringBuilder appendParam(String urlParam, StringBuilder baseUrl, String separator) {
        return encodeAndAppendWithSeparator(urlParam, baseUrl, separator);
    }
}
