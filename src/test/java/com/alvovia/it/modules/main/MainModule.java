package com.alvovia.it.modules.main;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * A main module: the business modules listed after it run in its child contexts.
 */
@SpringBootApplication
public class MainModule {

    /**
     * This is the only greeting bean. BizController receives it from this parent module.
     */
    @Bean
    public StringBuilder greeting() {
        return new StringBuilder("hello from main");
    }
}
