/*
 * Handles handler return values of type BasicResponse when no ResponseBody annotation applies, and
 * writes them as fastjson bytes straight onto the servlet response. supportsReturnType decides
 * whether a method's result comes here, and handleReturnValue then writes it without any view.
 */
package com.alvovia.aspect;

import com.alibaba.fastjson.JSON;
import com.alvovia.bean.BasicResponse;

import javax.servlet.http.HttpServletResponse;

import org.springframework.core.MethodParameter;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.http.MediaType;
import org.springframework.lang.Nullable;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodReturnValueHandler;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * Writes a BasicResponse, or a subclass, that a handler returns without ResponseBody as JSON.
 */
public class ResponseMethodReturnValueAspect implements HandlerMethodReturnValueHandler {

    @Override
    public boolean supportsReturnType(MethodParameter returnType) {
        // A method or class marked ResponseBody is left to the body processors. For the class,
        // meta-annotations count, so a RestController is left too. For example, a ResponseVO
        // returned from a plain Controller method is handled here.
        return BasicResponse.class.isAssignableFrom(returnType.getParameterType())
                && !returnType.hasMethodAnnotation(ResponseBody.class)
                && !AnnotatedElementUtils.hasAnnotation(returnType.getContainingClass(), ResponseBody.class);
    }

    @Override
    public void handleReturnValue(@Nullable Object returnValue, MethodParameter returnType,
                                  ModelAndViewContainer mavContainer, NativeWebRequest webRequest) throws Exception {
        // Marking the request handled stops Spring from resolving a view after the body is
        // written.
        mavContainer.setRequestHandled(true);
        HttpServletResponse response = webRequest.getNativeResponse(HttpServletResponse.class);
        // The content type is set before the first write, because headers can no longer change
        // once the output is committed.
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        response.getOutputStream().write(JSON.toJSONBytes(returnValue));
    }
}
