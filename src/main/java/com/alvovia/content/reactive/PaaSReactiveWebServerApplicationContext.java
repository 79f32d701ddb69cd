/*
 * Reactive web server application context whose bean factory is a PaaSListableBeanFactory, so its
 * lookups also search the registered business factories.
 */
package com.alvovia.content.reactive;

import com.alvovia.content.PaaSListableBeanFactory;

import org.springframework.boot.web.reactive.context.AnnotationConfigReactiveWebServerApplicationContext;

public class PaaSReactiveWebServerApplicationContext extends AnnotationConfigReactiveWebServerApplicationContext {

    public PaaSReactiveWebServerApplicationContext() {
        super(new PaaSListableBeanFactory());
    }

}
