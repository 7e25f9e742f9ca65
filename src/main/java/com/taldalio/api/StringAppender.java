package com.taldalio.api;

public abstract class StringAppender {
   /**
    * Prepends the management URL, then appends the token unencoded; baseUrl is changed in place.
    */
   public static StringBuilder appendToken(String token, StringBuilder baseUrl) {
        baseUrl.append(NuboParams.getInstance().getMgmtUrl());
        baseUrl.append(token);
        return baseUrl;
    }

    /** Same as appendToken: management URL + path. */
    public static StringBuilder append(String token, StringBuilder baseUrl) {
        return appendToken(token, baseUrl);
    }

    /** Same as appendToken: management URL + path. */
    public static StringBuilder appendTo(String token, StringBuilder baseUrl) {
        return appendToken(token, baseUrl);
    }

    /** Same as StringJoiner.concat: a new builder holding left + right. */
    public static StringBuilder join(String left, String right) {
        return StringJoiner.concat(left, right);
    }

}
