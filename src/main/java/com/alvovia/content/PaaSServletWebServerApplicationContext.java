package com.alvovia.content;

import org.springframework.boot.web.servlet.context.AnnotationConfigServletWebServerApplicationContext;

/**
 * 通过初始化方式保证 Spring 中所有 ApplicationContext 使用的 BeanFactory 都是 PaaSListableBeanFactory 的子类
 **/
public class PaaSServletWebServerApplicationContext extends AnnotationConfigServletWebServerApplicationContext {

    public PaaSServletWebServerApplicationContext() {
        // Passing the custom factory to the superclass constructor ensures the context never
        // creates a default bean factory.
        super(new PaaSListableBeanFactory());
    }
}
