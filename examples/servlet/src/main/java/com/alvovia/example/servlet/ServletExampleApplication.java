/*
 * Starts the servlet example with a custom web server application context in place of Spring
 * Boot's default.
 */
package com.alvovia.example.servlet;

import com.alvovia.content.PaaSServletWebServerApplicationContext;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class ServletExampleApplication {

    public static void main(String[] args) {
        // The application is built rather than started with the static run, because the context
        // class must be set before run.
        SpringApplication application = new SpringApplication(ServletExampleApplication.class);
        // Lets the root context find the beans of the business modules.
        application.setApplicationContextClass(PaaSServletWebServerApplicationContext.class);
        application.run(args);
    }
}
