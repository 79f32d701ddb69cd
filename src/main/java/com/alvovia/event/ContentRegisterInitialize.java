/*
 * Answers a ContextRegisterEvent by building an annotation context for the event's class as a
 * child of the event's context, refreshing it, and attaching it to the event.
 */
package com.alvovia.event;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.util.ClassUtils;

public class ContentRegisterInitialize implements ApplicationListener<ContextRegisterEvent> {

    @Override
    public void onApplicationEvent(ContextRegisterEvent registerEvent) {
        Class<?> registerClass = registerEvent.getContentRegisterClass();
        ApplicationContext parentContext = registerEvent.getApplicationContext();
        AnnotationConfigApplicationContext registerContext = new AnnotationConfigApplicationContext();
        registerContext.setDisplayName(registerClass.getName());
        registerContext.setParent(parentContext);
        // Sharing the parent's environment exposes the same properties, to the scan's conditions
        // too. The cast assumes the environment is a ConfigurableEnvironment.
        registerContext.setEnvironment((ConfigurableEnvironment) parentContext.getEnvironment());
        // Scans the class's package and its subpackages, so com.alvovia.demo.App brings in
        // com.alvovia.demo and everything below it.
        registerContext.scan(ClassUtils.getPackageName(registerClass));
        registerContext.setClassLoader(parentContext.getClassLoader());
        // Registered before refresh so that the post-processor sees every bean this context
        // creates.
        registerContext.getBeanFactory()
                .registerSingleton(BusinessEventListenerAnnotationBeanPostProcessor.BEAN_NAME,
                        BusinessEventListenerAnnotationBeanPostProcessor.singleInstance());
        registerContext.refresh();
        // Set last so the publisher reads back a context that is already refreshed.
        registerEvent.setRefApplicationContext(registerContext);
    }

}
