package com.alvovia.content;

import org.springframework.boot.web.reactive.context.AnnotationConfigReactiveWebServerApplicationContext;

/**
 * 通过初始化方式保证 Spring 中所有 ApplicationContext 使用的 BeanFactory 都是 PaaSListableBeanFactory 的子类
 **/
public class PaaSReactiveWebServerApplicationContext extends AnnotationConfigReactiveWebServerApplicationContext {

    public PaaSReactiveWebServerApplicationContext() {
        // Passing the custom factory to the superclass constructor ensures the context never
        // creates a default bean factory.
        super(new PaaSListableBeanFactory());
    }

}
