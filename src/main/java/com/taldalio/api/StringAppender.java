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

}
