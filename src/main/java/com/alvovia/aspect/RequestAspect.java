package com.alvovia.aspect;

import com.alvovia.util.LogUtil;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.util.ClassUtils;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * Logs the request mappings of its application context, grouped by controller type, once the
 * context has been refreshed. Its logger is the one that the request filters and error handlers
 * use.
 */
public class RequestAspect implements ApplicationListener<ContextRefreshedEvent> {

    private static final Logger logger = LoggerFactory.getLogger(RequestAspect.class);

    @Autowired
    protected ApplicationContext applicationContext;

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        // Refreshes of child contexts reach this listener too.
        if (event.getApplicationContext() != applicationContext) {
            return;
        }
        // Linked maps keep controllers and their methods in the order the mappings return them.
        Map<Class<?>, Map<Method, String>> mappingLogging = new LinkedHashMap<>();
        // Handlers registered as instances belong to business modules, whose mappings the
        // bootstrapper logs; this context's own handlers are held by bean name.
        handlerMethods().forEach(handlerMethods -> handlerMethods.forEach((mapping, handlerMethod) -> {
            if (handlerMethod.getBean() instanceof String) {
                // getUserClass strips a CGLIB subclass, so a proxied controller is logged under
                // its declared type.
                mappingLogging.computeIfAbsent(ClassUtils.getUserClass(handlerMethod.getBeanType()), userType -> new LinkedHashMap<>())
                        .put(handlerMethod.getMethod(), mapping.toString());
            }
        }));
        // Nothing is logged when this context has no handlers held by bean name.
        if (!mappingLogging.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            mappingLogging.forEach((userType, methods) -> sb.append(LogUtil.formatMappings(userType, methods)));
            logger.info(sb.toString());
        }
    }

    /**
     * The handler methods of each RequestMappingHandlerMapping of this context, not of its parents.
     */
    protected Stream<? extends Map<?, HandlerMethod>> handlerMethods() {
        // Overridden for WebFlux, whose mapping type has the same simple name in another package.
        return applicationContext.getBeansOfType(RequestMappingHandlerMapping.class).values().stream()
                .map(RequestMappingHandlerMapping::getHandlerMethods);
    }
}
