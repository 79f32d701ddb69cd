/*
 * Servlet web server application context whose bean factory is a PaaSListableBeanFactory, so its
 * lookups also search the registered business factories.
 */
package com.alvovia.content.servlet;

import com.alvovia.content.PaaSListableBeanFactory;

import org.springframework.boot.web.servlet.context.AnnotationConfigServletWebServerApplicationContext;

public class PaaSServletWebServerApplicationContext extends AnnotationConfigServletWebServerApplicationContext {

    public PaaSServletWebServerApplicationContext() {
        super(new PaaSListableBeanFactory());
    }

}
