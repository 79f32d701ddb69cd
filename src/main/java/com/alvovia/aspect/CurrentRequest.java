/*
 * Static read-only access to BasicRequest's thread-local headers, parameters and body bytes, with
 * the same null handling as BasicRequest's getters.
 */
package com.alvovia.aspect;

public class CurrentRequest {

    public static String getHeader(String key){
        return null == BasicRequest.headers.get()
                ? null
                : BasicRequest.headers.get().get(key);
    }

    public static String getParameter(String parameterName){
        return BasicRequest.requestParams.get().get(parameterName);
    }

    public static byte[] getBody(){
        return BasicRequest.requestBody.get();
    }
}
