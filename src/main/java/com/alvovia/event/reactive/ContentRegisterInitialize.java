/*
 * On each ContextRegisterEvent, this listener builds or reuses a child annotation context and
 * parents it to the event's context, sharing that context's environment. It then scans the package
 * of the register class and refreshes the child. Finally it announces the child on the root
 * context with ContentRegisterControllerEvent and hands its bean factory to
 * PaaSListableBeanFactory.
 */
package com.alvovia.event.reactive;

import com.alvovia.content.PaaSListableBeanFactory;
import com.alvovia.event.ContentRegisterControllerEvent;
import com.alvovia.event.ContextRegisterEvent;

import java.util.HashMap;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.util.ClassUtils;

/**
 * 基于 ContextRegisterEvent 事件，通过注册用 ApplicationContext 扫描并注册注册类所在包下的类型
 **/
public class ContentRegisterInitialize implements ApplicationListener<ContextRegisterEvent> {

    @Override
    public void onApplicationEvent(ContextRegisterEvent registerEvent) {
        Class<?> registerClass = registerEvent.getContentRegisterClass();

        //原始 ApplicationContext
        ApplicationContext parentContext = registerEvent.getApplicationContext();

        //注册用 ApplicationContext
        AnnotationConfigApplicationContext registerContext = registerEvent.getRefApplicationContext();
        // A context supplied by the event must not be refreshed yet, because an annotation context
        // allows only one refresh.
        if (null == registerContext) {
            registerContext = new AnnotationConfigApplicationContext();
        }
        // The register class name labels this context, which tells the child contexts apart.
        registerContext.setDisplayName(registerClass.getName());

        // Parent and environment must be set before the scan, which evaluates the components'
        // conditions, so child beans can resolve parent beans and shared properties.
        registerContext.setParent(parentContext);
        // The cast requires the parent's environment to be configurable.
        registerContext.setEnvironment((ConfigurableEnvironment) parentContext.getEnvironment());
        //注册用 ApplicationContext 加载自定义目录下类型
        registerContext.scan(ClassUtils.getPackageName(registerClass));
        // Refresh must follow the scan so the scanned bean definitions are created.
        registerContext.refresh();

        // Published on the root context so listeners there receive the refreshed child, with an
        // empty map.
        registerEvent.getRootApplicationContext().publishEvent(new ContentRegisterControllerEvent(registerContext, registerEvent.getRootApplicationContext(), new HashMap<>()));
        PaaSListableBeanFactory.putBeanFactory(registerContext.getBeanFactory());
    }

}
