package com.alvovia.example.module;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * A business module: the starter runs it in a child context of the application.
 */
@SpringBootApplication
public class OrderModuleApplication {
}
