/*
 * A FailureAnalysisReporter whose report method discards every failure analysis it receives,
 * printing nothing.
 */
package com.alvovia.listener;

import org.springframework.boot.diagnostics.FailureAnalysis;
import org.springframework.boot.diagnostics.FailureAnalysisReporter;

public class PaaSFailureAnalysisReporter implements FailureAnalysisReporter {
    @Override
    public void report(FailureAnalysis analysis) {

    }
}
