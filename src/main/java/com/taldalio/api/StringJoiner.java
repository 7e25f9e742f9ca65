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
}
