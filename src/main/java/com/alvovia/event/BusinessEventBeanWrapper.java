package com.alvovia.event;

import java.lang.reflect.Method;

import lombok.Getter;
import lombok.Setter;

/**
 * One business event handler: the bean, its user type, the method to call, its order and the
 * type name of the payload it takes.
 */
public class BusinessEventBeanWrapper {

    /**
     * Fixed when the wrapper is built; the other fields are set afterwards.
     */
    @Getter
    private final Object bean;

    @Getter
    @Setter
    private Class<?> userType;

    @Getter
    @Setter
    private Method method;

    @Getter
    @Setter
    private int ordered;

    @Getter
    @Setter
    private String paramsType;

    public BusinessEventBeanWrapper(Object bean) {
        this.bean = bean;
    }
}
