package com.alvovia.aspect;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.BeanUtils;
import org.springframework.core.MethodParameter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.lang.Nullable;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.ModelAndViewContainer;
import org.springframework.web.servlet.mvc.method.annotation.RequestResponseBodyMethodProcessor;

/**
 * Resolves a handler parameter of type BasicRequest, or a subclass, that carries no binding annotation:
 * it is read from the JSON body as a RequestBody would be, and is a new instance when there is
 * no body.
 */
public class RequestMethodArgumentAspect extends RequestResponseBodyMethodProcessor {

    /**
     * Reuses RequestBody reading with this advice, so the body's properties reach the thread as
     * they do for a RequestBody.
     */
    public RequestMethodArgumentAspect(List<HttpMessageConverter<?>> converters) {
        super(converters, Collections.singletonList(new RequestBodyAspect()));
    }

    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        // So @Valid or @Validated is allowed, while @RequestParam, for one, leaves the parameter
        // to its own resolver.
        return BasicRequest.class.isAssignableFrom(parameter.getParameterType())
                // Validation annotations alone are allowed: they are applied as to a RequestBody.
                && Arrays.stream(parameter.getParameterAnnotations())
                .allMatch(annotation -> annotation.annotationType().getSimpleName().startsWith("Valid"));
    }

    @Override
    public Object resolveArgument(MethodParameter parameter, @Nullable ModelAndViewContainer mavContainer,
                                  NativeWebRequest webRequest, @Nullable WebDataBinderFactory binderFactory) throws Exception {
        Object argument = super.resolveArgument(parameter, mavContainer, webRequest, binderFactory);
        // Where nothing is read the result is null, and a new instance is built instead; the
        // parameter type then needs a no-argument constructor.
        return null != argument ? argument : BeanUtils.instantiateClass(parameter.getParameterType());
    }
}
