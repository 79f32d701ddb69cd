/*
 * Stages every AsBusinessEventService bean of a refreshed context into a static map keyed by the
 * bean's event code, where BusinessEventDispatcher.initBusinessEvent picks them up. Each wrapper
 * records the bean's class behind any proxy, its order, and its doService method with the type
 * name of that method's first parameter.
 */
package com.alvovia.event;

import com.alvovia.service.AsBusinessEventService;

import java.util.Map;

import org.springframework.aop.support.AopUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.ReflectionUtils;

public class BusinessEventInitialize implements ApplicationListener<ContextRefreshedEvent> {

    /**
     * Package-private staging area shared with the post-processor and the dispatcher; the
     * dispatcher clears it.
     */
    final static MultiValueMap<String, BusinessEventBeanWrapper> beanWrapperMultiValueMap = new LinkedMultiValueMap<>();

    @Override
    public void onApplicationEvent(ContextRefreshedEvent contextRefreshedEvent) {
        ApplicationContext applicationContext = contextRefreshedEvent.getApplicationContext();
        // Only this context's beans are returned, not its ancestors'. When a child's refresh also
        // reaches a parent's listener, the parent's beans are not staged again.
        Map<String, AsBusinessEventService> businessEventServiceMap = applicationContext.getBeansOfType(AsBusinessEventService.class);
        if(businessEventServiceMap.size() > 0) {
            businessEventServiceMap.forEach((beanName, bean) -> {
                Class<?> targetClass = AopUtils.getTargetClass(bean);
                BusinessEventBeanWrapper beanWrapper = new BusinessEventBeanWrapper(bean);
                beanWrapper.setUserType(targetClass);
                beanWrapper.setOrdered(bean.getOrder());
                // USER_DECLARED_METHODS skips bridge and synthetic methods, so the parameter type
                // is the declared generic one. The walk also covers superclasses, and the first
                // doService it meets is kept.
                ReflectionUtils.doWithMethods(targetClass, method -> {
                    if (null == beanWrapper.getMethod() && method.getName().equals("doService")) {
                        beanWrapper.setMethod(method);
                        if (method.getParameterTypes().length > 0) {
                            beanWrapper.setParamsType(method.getGenericParameterTypes()[0].getTypeName());
                        }
                    }
                }, ReflectionUtils.USER_DECLARED_METHODS);
                beanWrapperMultiValueMap.add(bean.getEventCode(), beanWrapper);
            });
        }
    }

}
