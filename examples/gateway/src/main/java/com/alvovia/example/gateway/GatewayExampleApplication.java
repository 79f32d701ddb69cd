/*
 * Boots the gateway example with Spring Boot auto-configuration and component scanning of this
 * package, which picks up its controller.
 */
package com.alvovia.example.gateway;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class GatewayExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(GatewayExampleApplication.class, args);
    }
}
