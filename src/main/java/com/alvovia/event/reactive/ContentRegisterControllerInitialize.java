package com.alvovia.event.reactive;

import com.alvovia.event.ContentRegisterControllerEvent;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.aop.support.AopUtils;
import org.springframework.context.ApplicationListener;
import org.springframework.core.MethodIntrospector;
import org.springframework.stereotype.Controller;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.reactive.result.method.RequestMappingInfo;
import org.springframework.web.reactive.result.method.annotation.RequestMappingHandlerMapping;

/**
 * Registers the controllers of a business context with the root context's WebFlux request
 * mappings, so that the root web server serves them, and hands their mappings back for the log.
 */
public class ContentRegisterControllerInitialize implements ApplicationListener<ContentRegisterControllerEvent> {

    /**
     * The root mapping builds each mapping as it does for its own controllers.
     */
    private static final Method GET_MAPPING_FOR_METHOD = ReflectionUtils.findMethod(
            RequestMappingHandlerMapping.class, "getMappingForMethod", Method.class, Class.class);

    static {
        // getMappingForMethod is protected, so it is called through reflection.
        ReflectionUtils.makeAccessible(GET_MAPPING_FOR_METHOD);
    }

    @Override
    public void onApplicationEvent(ContentRegisterControllerEvent event) {
        RequestMappingHandlerMapping handlerMapping = event.getRootApplicationContext()
                .getBean("requestMappingHandlerMapping", RequestMappingHandlerMapping.class);
        // Only the business context's own beans, not its parents'. A module's auto-configuration
        // may define a controller that the root serves already, such as the error controller.
        event.getApplicationContext().getBeansWithAnnotation(Controller.class).values().stream()
                .filter(controller -> event.getRootApplicationContext().getBeanNamesForType(ClassUtils.getUserClass(controller)).length == 0)
                .forEach(controller -> {
            // A CGLIB proxy is resolved to its declared class, where the mapping annotations are.
            Class<?> userType = ClassUtils.getUserClass(controller);
            // Methods without a request mapping get null and are left out of the map.
            Map<Method, RequestMappingInfo> methods = MethodIntrospector.selectMethods(userType,
                    (MethodIntrospector.MetadataLookup<RequestMappingInfo>) method -> (RequestMappingInfo)
                            ReflectionUtils.invokeMethod(GET_MAPPING_FOR_METHOD, handlerMapping, method, userType));
            Map<Method, String> mappings = new LinkedHashMap<>();
            methods.forEach((method, mapping) -> {
                // The method to register is the one that can be invoked on this bean, which may be
                // a proxy.
                handlerMapping.registerMapping(mapping, controller, AopUtils.selectInvocableMethod(method, userType));
                mappings.put(method, mapping.toString());
            });
            // Handed back on the event for the log; RequestAspect skips these handlers, as they
            // are registered as instances rather than bean names.
            event.formatMappings(userType, mappings);
        });
    }
}
