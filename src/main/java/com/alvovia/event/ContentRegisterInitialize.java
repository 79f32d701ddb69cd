package com.alvovia.event;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.util.ClassUtils;

/**
 * Creates and refreshes a child context for the event's class, then hands it back through the
 * event.
 */
public class ContentRegisterInitialize implements ApplicationListener<ContextRegisterEvent> {

    @Override
    public void onApplicationEvent(ContextRegisterEvent registerEvent) {
        Class<?> registerClass = registerEvent.getContentRegisterClass();
        ApplicationContext parentContent = registerEvent.getApplicationContext();
        AnnotationConfigApplicationContext registerContent = new AnnotationConfigApplicationContext();
        registerContent.setDisplayName(registerClass.getName());
        registerContent.setParent(parentContent);
        // Sharing the parent's environment exposes the same properties, to the scan's conditions
        // too. The cast assumes the environment is a ConfigurableEnvironment.
        registerContent.setEnvironment((ConfigurableEnvironment) parentContent.getEnvironment());
        // Only the registering class's package and its subpackages are scanned.
        registerContent.scan(ClassUtils.getPackageName(registerClass));
        registerContent.setClassLoader(parentContent.getClassLoader());
        // Registered before refresh so that the listener scan covers beans created during refresh.
        registerContent.getBeanFactory()
                .registerSingleton(BusinessEventListenerAnnotationBeanPostProcessor.BEAN_NAME,
                        BusinessEventListenerAnnotationBeanPostProcessor.singleInstance());
        registerContent.refresh();
        registerEvent.setRefApplicationContext(registerContent);
    }

}
