package com.taldalio.api;

public abstract class StringJoiner {
     /**
      * Returns a new builder so callers can keep appending; ("a", "b") gives "ab".
      */
     public static StringBuilder concat(String left, String right) {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(left);
        strBuilder.append(right);
        return strBuilder;
    }

    /** Same as concat: a new builder holding left + right. */
    public static StringBuilder builderOf(String left, String right) {
        return concat(left, right);
    }

    /** Same as StringAppender.appendToken: management URL + path. */
    public static StringBuilder appendTo(String token, StringBuilder baseUrl) {
        return StringAppender.appendToken(token, baseUrl);
    }
}
