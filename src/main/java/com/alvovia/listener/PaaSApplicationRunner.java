/*
 * An ApplicationRunner whose run method does nothing with the arguments it receives.
 */
package com.alvovia.listener;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;

public class PaaSApplicationRunner implements ApplicationRunner {
    @Override
    public void run(ApplicationArguments args) throws Exception {

    }
}
