/*
 * An application-context event that carries a class to register and a root context, with the
 * publishing context as its source. A listener can attach an annotation-config context through the
 * setter, so it can be read back later from the same event object.
 */
package com.alvovia.event;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.event.ApplicationContextEvent;

public class ContextRegisterEvent extends ApplicationContextEvent {

    private final Class<?> contentRegisterClass;
    private final ApplicationContext rootApplicationContext;
    /**
     * The only mutable field: it stays null until setRefApplicationContext is called, while the
     * other two are fixed at construction.
     */
    private AnnotationConfigApplicationContext refApplicationContext;

    public ContextRegisterEvent(ApplicationContext source,
                                Class<?> contentRegisterClass,
                                ApplicationContext rootApplicationContext) {
        super(source);
        this.contentRegisterClass = contentRegisterClass;
        this.rootApplicationContext = rootApplicationContext;
    }

    public Class<?> getContentRegisterClass() {
        return contentRegisterClass;
    }

    public ApplicationContext getRootApplicationContext() {
        return rootApplicationContext;
    }

    public void setRefApplicationContext(AnnotationConfigApplicationContext refApplicationContext) {
        this.refApplicationContext = refApplicationContext;
    }

    public AnnotationConfigApplicationContext getRefApplicationContext() {
        return refApplicationContext;
    }
}
