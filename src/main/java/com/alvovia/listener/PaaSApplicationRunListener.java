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
import org.springframework.util.ClassUtils;

/**
 * Spring Boot run listener; the shared response aspect is created once here, when Spring MVC is
 * on the classpath, and later given its body service in started.
 */
public class PaaSApplicationRunListener implements SpringApplicationRunListener {

    private final ResponseBodyAspect responseBodyAspect;

    public PaaSApplicationRunListener(SpringApplication application, String[] args) {

        responseBodyAspect = ClassUtils.isPresent("org.springframework.web.servlet.DispatcherServlet",
                PaaSApplicationRunListener.class.getClassLoader()) ? new ResponseBodyAspect() : null;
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
                BusinessEventListenerAnnotationBeanPostProcessor.BEAN_NAME,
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
        // Resolved only after refresh, when beans exist, for the servlet web contexts that the
        // aspect was registered with (not a Spring Cloud bootstrap context); getBean fails if no
        // ModifyRspBodyService bean is present or several qualify.
        ConfigurableListableBeanFactory factory = context.getBeanFactory();
        if (context instanceof AnnotationConfigServletWebServerApplicationContext) responseBodyAspect.setModifyRspBodyService(factory.getBean(ModifyRspBodyService.class));
    }

    @Override
    public void running(ConfigurableApplicationContext context) {

    }

    @Override
    public void failed(ConfigurableApplicationContext context, Throwable exception) {

    }
}
