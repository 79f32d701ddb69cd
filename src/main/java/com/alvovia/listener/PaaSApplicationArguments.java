/*
 * An ApplicationArguments that reports no arguments: an empty source array and no option found for
 * any name.
 */
package com.alvovia.listener;

import java.util.List;
import java.util.Set;

import org.springframework.boot.ApplicationArguments;

public class PaaSApplicationArguments implements ApplicationArguments {
    @Override
    public String[] getSourceArgs() {
        return new String[0];
    }

    @Override
    public Set<String> getOptionNames() {
        // This returns null rather than an empty set, as do both list getters below.
        return null;
    }

    @Override
    public boolean containsOption(String name) {
        return false;
    }

    @Override
    public List<String> getOptionValues(String name) {
        return null;
    }

    @Override
    public List<String> getNonOptionArgs() {
        return null;
    }
}
