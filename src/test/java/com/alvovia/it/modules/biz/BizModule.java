/*
 * A business module with a conditional component and a REST controller; the controller takes a
 * StringBuilder it does not define, supplied from the main module's context, and records the
 * payloads of module.event.
 */
package com.alvovia.it.modules.biz;

import com.alvovia.event.annotations.BusinessEventListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * A business module under the main module, with a controller that the root web server serves.
 */
@SpringBootApplication
public class BizModule {

    /**
     * Registered unless biz.extra.enabled is false; it is also registered when the property is
     * absent.
     */
    @Component
    @ConditionalOnProperty(name = "biz.extra.enabled", matchIfMissing = true)
    public static class Extra {
    }

    @RestController
    public static class BizController {

        /**
         * A CopyOnWriteArrayList that tests read directly after a push.
         */
        public final List<String> events = new CopyOnWriteArrayList<>();

        private final StringBuilder greeting;

        public BizController(StringBuilder greeting) {
            this.greeting = greeting;
        }

        @GetMapping("/biz/hello")
        public String hello() {
            return greeting.toString();
        }

        @GetMapping("/biz/throw")
        public String fail() {
            throw new IllegalStateException("module failure");
        }

        @BusinessEventListener("module.event")
        public void onEvent(String payload) {
            events.add(payload);
        }
    }
}
