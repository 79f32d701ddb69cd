package com.alvovia.aspect;

import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.lang.Nullable;
import org.springframework.util.LinkedCaseInsensitiveMap;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * Puts the request's headers on the thread for the handler, and clears the thread's request
 * state once the request is done.
 */
public class PaaSHandlerInterceptor implements HandlerInterceptor {

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        // Header names are matched ignoring case, as HTTP does.
        Map<String, String> headers = new LinkedCaseInsensitiveMap<>();
        // Where a header repeats, only its first value is kept, as getHeader returns.
        Enumeration<String> headerNames = request.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            String name = headerNames.nextElement();
            headers.put(name, request.getHeader(name));
        }
        BasicRequest.setHeaders(headers);
        // Never stops the request.
        return true;
    }

    /**
     * Runs after the handler, also when it threw, so a pooled thread carries no headers or body
     * into its next request.
     */
    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, @Nullable Exception ex) {
        BasicRequest.resetHeaders();
        BasicRequest.clearBody();
    }
}
