package com.alvovia.aspect;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.support.spring.FastJsonHttpMessageConverter;

import java.lang.reflect.Type;

import org.springframework.core.MethodParameter;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.util.ObjectUtils;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.RequestBodyAdviceAdapter;

/**
 * After a JSON body is read, puts its top-level properties on the thread, so that
 * BasicRequest.getExtValue answers them.
 */
@ControllerAdvice
public class RequestBodyAspect extends RequestBodyAdviceAdapter {

    /**
     * Only bodies read by the fastjson converter are handled; with any other converter the
     * thread's body is left unset.
     */
    @Override
    public boolean supports(MethodParameter methodParameter, Type targetType,
                            Class<? extends HttpMessageConverter<?>> converterType) {
        return FastJsonHttpMessageConverter.class.isAssignableFrom(converterType);
    }

    @Override
    public Object afterBodyRead(Object body, HttpInputMessage inputMessage, MethodParameter parameter,
                                Type targetType, Class<? extends HttpMessageConverter<?>> converterType) {
        // The raw body keeps the properties that the target type has no field for; without the
        // request filter, the body read is all there is.
        byte[] rawBody = BasicRequest.requestBody.get();
        Object json = ObjectUtils.isEmpty(rawBody) ? JSON.toJSON(body) : JSON.parse(rawBody);
        // A body that is a JSON array or a single value is not put on the thread.
        if (json instanceof JSONObject) {
            BasicRequest.setBody((JSONObject) json);
        }
        // The argument is returned unchanged; only the thread state is set.
        return body;
    }
}
