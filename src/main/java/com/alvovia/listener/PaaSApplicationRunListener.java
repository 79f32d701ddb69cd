package com.alvovia.listener;

import com.alvovia.aspect.RequestBodyAspect;
import com.alvovia.aspect.servlet.ResponseBodyAspect;
import com.alvovia.event.BusinessEventListenerAnnotationBeanPostProcessor;
import com.alvovia.service.ModifyRspBodyService;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringApplicationRunListener;
import org.springframework.boot.web.servlet.context.AnnotationConfigServletWebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * Spring Boot run listener; the shared response aspect is created once here and later given its
 * body service in started.
 */
public class PaaSApplicationRunListener implements SpringApplicationRunListener {

    private final ResponseBodyAspect responseBodyAspect;

    public PaaSApplicationRunListener(SpringApplication application, String[] args) {

        responseBodyAspect = new ResponseBodyAspect();
    }

    @Override
    public void starting() {

    }

    @Override
    public void environmentPrepared(ConfigurableEnvironment environment) {

    }

    @Override
    public void contextPrepared(ConfigurableApplicationContext context) {
        // Runs before bean definitions load, so these singletons exist before any other bean is
        // created.
        ConfigurableListableBeanFactory factory = context.getBeanFactory();
        // 给factory注册BusinessEventListenerAnnotationBeanPostProcessor
        factory.registerSingleton(
                "businessEventListenerAnnotationBeanPostProcessor",
                BusinessEventListenerAnnotationBeanPostProcessor.singleInstance()
        );

        // The request and response advices are registered only for servlet web contexts; other
        // contexts get just the post processor.
        if (context instanceof AnnotationConfigServletWebServerApplicationContext) {
            factory.registerSingleton(
                    "paas-request-body-advice",
                    new RequestBodyAspect()
            );
            factory.registerSingleton(
                    "paas-response-body-advice",
                    responseBodyAspect
            );
        }
    }

    @Override
    public void contextLoaded(ConfigurableApplicationContext context) {

    }

    @Override
    public void started(ConfigurableApplicationContext context) {
        // Resolved only after refresh, when beans exist; getBean fails if no ModifyRspBodyService
        // bean is present or several qualify.
        ConfigurableListableBeanFactory factory = context.getBeanFactory();
        responseBodyAspect.setModifyRspBodyService(factory.getBean(ModifyRspBodyService.class));
    }

    @Override
    public void running(ConfigurableApplicationContext context) {

    }

    @Override
    public void failed(ConfigurableApplicationContext context, Throwable exception) {

    }
}
