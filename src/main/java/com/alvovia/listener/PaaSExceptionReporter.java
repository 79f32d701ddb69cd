/*
 * A startup-failure reporter that records nothing and returns false, so no failure is marked as
 * reported. The one-argument constructor passes a null class loader.
 */
package com.alvovia.listener;

import org.springframework.boot.SpringBootExceptionReporter;
import org.springframework.context.ConfigurableApplicationContext;

public class PaaSExceptionReporter implements SpringBootExceptionReporter {

    PaaSExceptionReporter(ConfigurableApplicationContext context) {
        this(context, null);
    }

    PaaSExceptionReporter(ConfigurableApplicationContext context, ClassLoader classLoader) {

    }


    @Override
    public boolean reportException(Throwable failure) {
        return false;
    }
}
