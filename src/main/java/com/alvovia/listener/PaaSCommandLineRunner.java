/*
 * A CommandLineRunner that ignores its arguments and only starts business-event initialisation
 * through BusinessEventDispatcher.
 */
package com.alvovia.listener;

import com.alvovia.event.BusinessEventDispatcher;

import org.springframework.boot.CommandLineRunner;

public class PaaSCommandLineRunner implements CommandLineRunner {

    @Override
    public void run(String... args) throws Exception {
        BusinessEventDispatcher.initBusinessEvent();
    }
}
