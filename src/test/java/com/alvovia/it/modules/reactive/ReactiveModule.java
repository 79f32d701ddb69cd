/*
 * A business module whose controller, also its @SpringBootApplication class, gets the text for GET
 * /module/hello from a nested service bean through constructor injection.
 */
package com.alvovia.it.modules.reactive;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * A business module that a WebFlux application bootstraps in a child context.
 */
@SpringBootApplication
@RestController
public class ReactiveModule {

    private final ReactiveModuleService reactiveModuleService;

    public ReactiveModule(ReactiveModuleService reactiveModuleService) {
        this.reactiveModuleService = reactiveModuleService;
    }

    @GetMapping("/module/hello")
    public String hello() {
        return reactiveModuleService.hello();
    }

    /**
     * ReactiveTest looks this bean up from the gateway under the name
     * reactiveModule.ReactiveModuleService.
     */
    @Service
    public static class ReactiveModuleService {
        public String hello() {
            return "module";
        }
    }
}
