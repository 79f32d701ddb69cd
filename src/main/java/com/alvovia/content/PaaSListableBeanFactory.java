/*
 * Extends the default bean factory so that a name lookup that misses locally falls back to the
 * factories of the business contexts PaaSBootStrapper registers. The registered factories sit in
 * one static list, in registration order, shared by every instance. containsBean asks them under a
 * per-thread guard. Each getBean overload takes the first factory whose own bean definitions
 * include the name. The reactive and servlet web context subclasses install this factory as their
 * bean factory.
 */
package com.alvovia.content;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

/**
 * Bean factory that also resolves beans from the registered business context factories.
 **/
public class PaaSListableBeanFactory extends DefaultListableBeanFactory {

    /**
     * Class-wide, so every instance sees every registered factory; entries are only ever added to
     * it.
     */
    private static final List<ConfigurableListableBeanFactory> beanFactories = new ArrayList<>();

    public static void putBeanFactory(ConfigurableListableBeanFactory beanFactory) {
        beanFactories.add(beanFactory);
    }

    /**
     * Holds the factory that containsBean is querying on this thread; a non-null value means a
     * fallback lookup is already under way.
     */
    public static ThreadLocal<ConfigurableListableBeanFactory> factoryThreadLocal = new ThreadLocal<>();

    @Override
    public boolean containsBean(String name) {
        if (super.containsBean(name)) {
            return true;
        } else {
            // Worked case: the root misses "x" and asks business factory B, and B's parent chain
            // leads back to this root factory. In that nested containsBean the guard is already
            // set, so every factory reports false, and B's own answer decides the result.
            if (!beanFactories.isEmpty()) {
                return beanFactories.stream()
                        .anyMatch(configurableListableBeanFactory -> {
                            boolean found = false;
                            // guards against recursive lookups through the parent chain
                            if (factoryThreadLocal.get() == null) {
                                factoryThreadLocal.set(configurableListableBeanFactory);
                                found = configurableListableBeanFactory.containsBean(name);
                                factoryThreadLocal.remove();
                            }
                            return found;
                        });
            } else {
                // Reached only after the local lookup has missed, so this returns false.
                return super.containsBean(name);
            }
        }
    }

    @Override
    public Object getBean(String name) throws BeansException {
        if (super.containsBean(name)) {
            return super.getBean(name);
        } else {
            if (!beanFactories.isEmpty()) {
                AtomicReference<Object> rtnObject = new AtomicReference<>();
                for (ConfigurableListableBeanFactory configurableListableBeanFactory : beanFactories) {
                    // getBeanDefinitionNames lists only definitions made in that factory. A name
                    // reachable only through B's parents, or only through registerSingleton, is
                    // not matched here.
                    if (Arrays.asList(configurableListableBeanFactory.getBeanDefinitionNames()).contains(name)) {
                        rtnObject.set(configurableListableBeanFactory.getBean(name));
                        break;
                    }
                }
                // When no registered factory defines the name, the local lookup throws.
                return null != rtnObject.get() ? rtnObject.get() : super.getBean(name);
            } else {
                return super.getBean(name);
            }
        }
    }

    @Override
    public <T> T getBean(String name, Class<T> requiredType) throws BeansException {
        if (super.containsBean(name)) {
            return super.getBean(name, requiredType);
        } else {
            if (!beanFactories.isEmpty()) {
                AtomicReference<T> rtnObject = new AtomicReference<>();
                for (ConfigurableListableBeanFactory configurableListableBeanFactory : beanFactories) {
                    if (Arrays.asList(configurableListableBeanFactory.getBeanDefinitionNames()).contains(name)) {
                        rtnObject.set(configurableListableBeanFactory.getBean(name, requiredType));
                        break;
                    }
                }
                // The local lookup throws when no factory matches. A factory that matches but
                // holds the wrong type throws from getBean.
                return null != rtnObject.get() ? rtnObject.get() : super.getBean(name, requiredType);
            } else {
                return super.getBean(name, requiredType);
            }
        }
    }

    @Override
    public Object getBean(String name, Object... args) throws BeansException {
        if (super.containsBean(name)) {
            return super.getBean(name, args);
        } else {
            if (!beanFactories.isEmpty()) {
                AtomicReference<Object> rtnObject = new AtomicReference<>();
                for (ConfigurableListableBeanFactory configurableListableBeanFactory : beanFactories) {
                    if (Arrays.asList(configurableListableBeanFactory.getBeanDefinitionNames()).contains(name)) {
                        rtnObject.set(configurableListableBeanFactory.getBean(name, args));
                        break;
                    }
                }
                // Same first-match and throw-on-miss behavior as the other overloads.
                return null != rtnObject.get() ? rtnObject.get() : super.getBean(name, args);
            } else {
                return super.getBean(name, args);
            }
        }
    }
}
