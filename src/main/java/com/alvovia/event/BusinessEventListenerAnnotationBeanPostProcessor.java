/*
 * Stages into BusinessEventInitialize's map every method carrying @BusinessEventListener on any
 * bean after initialization, under the annotation's value and with its order. singleInstance hands
 * out one shared instance, which is registered in each business context before refresh, so all
 * contexts stage into the same map. Beans are returned unchanged.
 */
package com.alvovia.event;

import com.alvovia.event.annotations.BusinessEventListener;

import java.lang.reflect.AnnotatedElement;
import java.util.Collection;
import java.util.stream.Collectors;

import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.MergedAnnotations;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

public class BusinessEventListenerAnnotationBeanPostProcessor implements BeanPostProcessor, Ordered {

    private static final BusinessEventListenerAnnotationBeanPostProcessor businessEventListenerAnnotationBeanPostProcessor
            = new BusinessEventListenerAnnotationBeanPostProcessor();

    public static final String BEAN_NAME = "businessEventListenerAnnotationBeanPostProcessor";

    private BusinessEventListenerAnnotationBeanPostProcessor() {

    }

    public static BusinessEventListenerAnnotationBeanPostProcessor singleInstance() {
        return businessEventListenerAnnotationBeanPostProcessor;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // Scans the class behind any AOP proxy so the target's annotated methods are found, while
        // the wrapper keeps the bean as given, proxy included.
        Class<?> targetClass = AopUtils.getTargetClass(bean);
        ReflectionUtils.doWithMethods(targetClass, method -> {
            Collection<BusinessEventListener> listenerAnnotations = findListenerAnnotations(method);
            // A superclass method that the bean's class overrides is staged once, as the override.
            if(listenerAnnotations.size() > 0 && method.equals(ClassUtils.getMostSpecificMethod(method, targetClass))) {
                // When several listener annotations apply, only the first one found is used.
                BusinessEventListener annotation = listenerAnnotations.iterator().next();
                BusinessEventBeanWrapper beanWrapper = new BusinessEventBeanWrapper(bean);
                beanWrapper.setUserType(targetClass);
                beanWrapper.setMethod(method);
                beanWrapper.setOrdered(annotation.order());
                // Methods with no parameters get no type name and are staged with a null type.
                if (method.getParameterTypes().length > 0) {
                    beanWrapper.setParamsType(method.getGenericParameterTypes()[0].getTypeName());
                }
                BusinessEventInitialize.beanWrapperMultiValueMap.add(annotation.value(), beanWrapper);
            }
        }, ReflectionUtils.USER_DECLARED_METHODS);
        return bean;
    }

    private Collection<BusinessEventListener> findListenerAnnotations(AnnotatedElement element) {
        // TYPE_HIERARCHY also finds the annotation on methods this one overrides in superclasses
        // and interfaces, and meta-annotations count as well.
        return MergedAnnotations.from(element, MergedAnnotations.SearchStrategy.TYPE_HIERARCHY)
                .stream(BusinessEventListener.class)
                .map(ann -> ann.synthesize())
                .collect(Collectors.toList());
    }

    @Override
    public int getOrder() {
        return 0;
    }
}
