/*
 * Holds per-thread request data in ThreadLocal slots: headers, raw body bytes, request parameters,
 * and two maps keyed by code, one of values and one of names. The package-level static setters
 * fill the slots and the clear methods remove them. The instance getters read whichever thread
 * calls them, so a value is seen only on the thread that set it and stays there until it is
 * removed.
 */
package com.alvovia.aspect;

import java.util.Map;

public class BasicRequest {
    /**
     * Package-visible so CurrentRequest and the servlet filter in this package can read and set
     * these slots directly.
     */
    static final transient ThreadLocal<Map<String, String>> headers = new ThreadLocal<>();
    static final transient ThreadLocal<byte[]> requestBody = new ThreadLocal<>();
    static final transient ThreadLocal<Map<String, String>> requestParams = new ThreadLocal<>();

    private final static transient ThreadLocal<Map<String, Object>> body = new ThreadLocal<>();
    private final static transient ThreadLocal<Map<String, String>> bodyName = new ThreadLocal<>();

    public String getHeader(String key){
        return null == headers.get()
                ? null
                : headers.get().get(key);
    }

    public String getParameter(String parameterName){
        // Unlike the other getters this has no null check, so calling it on a thread with no
        // parameter map set throws NullPointerException.
        return requestParams.get().get(parameterName);
    }

    public Object getExtValue(String code){
        return null == body.get()
                ? null
                : body.get().get(code);
    }

    public String getExtName(String code){
        return null == bodyName.get()
                ? null
                : bodyName.get().get(code);
    }

    static void setHeaders(Map<String, String> headers){
        BasicRequest.headers.set(headers);
    }

    static void resetHeaders(){
        headers.remove();
    }

    static void setRequestBody(byte[] bytes){
        requestBody.set(bytes);
    }

    static void setRequestParams(Map<String, String> params){
        requestParams.set(params);
    }

    static void setBody(Map<String, Object> body){
        BasicRequest.body.set(body);
    }

    static void setBodyName(Map<String, String> bodyName){
        BasicRequest.bodyName.set(bodyName);
    }

    /**
     * Removes the body bytes and both code maps together, but leaves headers and parameters in
     * place; those are removed separately.
     */
    static void clearBody(){
        requestBody.remove();
        body.remove();
        bodyName.remove();
    }
}
