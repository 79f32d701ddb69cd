/*
 * Builds a tree of child application contexts after the root context starts, using the classes in
 * BootstrapProperties. Each class becomes a context by publishing a ContextRegisterEvent and then
 * reading back the context a listener attached to that event. Main classes are chained so that
 * each one parents the next, and the remaining classes become sibling business contexts under the
 * last main-class context. Each business context then gets a ContentRegisterControllerEvent, whose
 * listeners fill a shared mapping map that is logged at the end. Its bean factory is also added to
 * PaaSListableBeanFactory, so root lookups can reach its beans.
 */
package com.alvovia.content;

import com.alvovia.aspect.RequestAspect;
import com.alvovia.bean.props.BootstrapProperties;
import com.alvovia.event.ContentRegisterControllerEvent;
import com.alvovia.event.ContextRegisterEvent;
import com.alvovia.util.LogUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.SmartLifecycle;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.util.CollectionUtils;

public class PaaSBootStrapper implements SmartLifecycle {

    private static final Logger logger = LoggerFactory.getLogger(RequestAspect.class);

    private static final String SPRING_STARTUP_BOOTSTRAP_ENABLE = "spring.startup.bootstrap.enable";

    /**
     * Makes the bootstrap run only once. stop clears the flag, so a later start builds the
     * contexts again.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);

    @Autowired
    private ConfigurableApplicationContext context;

    @Override
    public boolean isAutoStartup() {
        // Auto-start needs spring.startup.bootstrap.enable=true, and a missing value counts as
        // false. It also needs the context to have no parent, or a parent whose id is "bootstrap";
        // any other parent gives false.
        String autoStartupConfig = context.getEnvironment().getProperty(SPRING_STARTUP_BOOTSTRAP_ENABLE, "false");
        if(Boolean.parseBoolean(autoStartupConfig) && context.getParent() == null) {
            return true;
        } else if(Boolean.parseBoolean(autoStartupConfig) && context.getParent() != null) {
            return Objects.equals(context.getParent().getId(), "bootstrap");
        } else {
            return false;
        }
    }

    @Override
    public void stop(Runnable callback) {
        // Signals completion at once and leaves the initialized flag untouched.
        callback.run();
    }

    @Override
    public void start() {
        if(initialized.compareAndSet(false, true)) {
            logger.info("Root Context Refreshed");
            Map<Class<?>, Map<Method, String>> mappingLogging = new HashMap<>();
            // parentContext moves along the main-class chain. With mainClasses [A, B], A's context
            // gets the root as parent, B's context gets A's, and every business context gets B's.
            ApplicationContext parentContext = context;
            BootstrapProperties properties = context.getBean(BootstrapProperties.class);

            // Copies: a child's refresh may rebind the root's properties (Spring Cloud's rebinder
            // does), which refills the bound lists while they are walked here.
            List<Class<?>> mainClasses = null == properties.getMainClasses() ? null : new ArrayList<>(properties.getMainClasses());
            if (!CollectionUtils.isEmpty(mainClasses)) {
                for (Class<?> mainClass : mainClasses) {
                    ContextRegisterEvent registerEvent = new ContextRegisterEvent(parentContext, mainClass, context);
                    context.publishEvent(registerEvent);
                    // This is the context that the event's listener stored on the event
                    // (ContentRegisterInitialize does this). Publishing is synchronous with the
                    // default multicaster, so the context is set by the time publishEvent returns.
                    parentContext = registerEvent.getRefApplicationContext();
                }
            }

            List<Class<?>> list = null == properties.getClasses() ? null : new ArrayList<>(properties.getClasses());
            if (!CollectionUtils.isEmpty(list)) {
                List<AnnotationConfigApplicationContext> businessContexts = new ArrayList<>(list.size());
                ApplicationContext finalParentContext = parentContext;
                // Only classes annotated with @SpringBootApplication, directly or through a
                // meta-annotation, become business contexts. Other classes in the list are skipped
                // silently, and so are classes already built as main classes.
                list.stream()
                        .filter(aClass -> AnnotatedElementUtils.hasAnnotation(aClass, SpringBootApplication.class)
                                && (null == mainClasses || !mainClasses.contains(aClass))  // 过滤掉 mainClasses 避免重复执行
                        )
                        .forEach(aClass -> {
                            ContextRegisterEvent registerEvent = new ContextRegisterEvent(finalParentContext, aClass, context);
                            context.publishEvent(registerEvent);
                            businessContexts.add(registerEvent.getRefApplicationContext());
                        });

                StringBuilder sb = new StringBuilder();
                // This runs only after every business context exists. Factories are registered in
                // the filtered list order, and PaaSListableBeanFactory.getBean searches them in
                // that same order.
                for (AnnotationConfigApplicationContext businessContext : businessContexts) {
                    ContentRegisterControllerEvent registerControllerEvent = new ContentRegisterControllerEvent(businessContext, context, mappingLogging);
                    context.publishEvent(registerControllerEvent);
                    PaaSListableBeanFactory.putBeanFactory(businessContext.getBeanFactory());
                }

                mappingLogging.forEach((userType, methods) -> {
                    sb.append(LogUtil.formatMappings(userType, methods));
                });

                // Logged only when classes is non-empty; the text comes from whatever the
                // listeners put into mappingLogging.
                logger.info(sb.toString());
            }
        }
    }


    @Override
    public void stop() {
        initialized.getAndSet(false);
    }

    @Override
    public boolean isRunning() {
        return initialized.get();
    }

    @Override
    public int getPhase() {
        // SmartLifecycle beans start in ascending phase order and stop in descending order, so
        // this one starts after lower-phase beans and stops before them.
        return 10000;
    }

}
