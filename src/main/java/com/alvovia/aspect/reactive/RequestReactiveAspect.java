package com.alvovia.aspect.reactive;

import com.alvovia.aspect.RequestAspect;

import java.util.Map;
import java.util.stream.Stream;

import org.springframework.web.method.HandlerMethod;
import org.springframework.web.reactive.result.method.annotation.RequestMappingHandlerMapping;

/**
 * Logs the request mappings of a WebFlux application context, as RequestAspect does for Spring
 * MVC.
 */
public class RequestReactiveAspect extends RequestAspect {

    /**
     * Same as the parent, but with the WebFlux mapping type, which shares the Spring MVC type's
     * simple name.
     */
    @Override
    protected Stream<? extends Map<?, HandlerMethod>> handlerMethods() {
        return applicationContext.getBeansOfType(RequestMappingHandlerMapping.class).values().stream()
                .map(RequestMappingHandlerMapping::getHandlerMethods);
    }
}
