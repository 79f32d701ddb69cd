/*
 * Event that carries a business context as its source, the root context, and the map
 * PaaSBootStrapper logs after all such events. Listeners record a class's method-to-mapping text
 * in that map through formatMappings.
 */
package com.alvovia.event;

import java.lang.reflect.Method;
import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.context.event.ApplicationContextEvent;

public class ContentRegisterControllerEvent extends ApplicationContextEvent {

    private final ApplicationContext rootApplicationContext;

    private final Map<Class<?>, Map<Method, String>> mappingLogging;

    public ContentRegisterControllerEvent(ApplicationContext source, ApplicationContext rootApplicationContext, Map<Class<?>, Map<Method, String>> mappingLogging) {
        super(source);
        this.rootApplicationContext = rootApplicationContext;
        this.mappingLogging = mappingLogging;
    }

    public void formatMappings(Class<?> userType, Map<Method, String> methods) {
        // A second call for the same class replaces its earlier methods.
        mappingLogging.put(userType, methods);
    }

    public ApplicationContext getRootApplicationContext() {
        return rootApplicationContext;
    }

}
