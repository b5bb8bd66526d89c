package org.zennoren.plugins.pipelineprocessor.processors.listeners;

/**
 * Hears each step of a message's processing.
 */
public interface InterpreterListener {
    void startProcessing();

    void satisfyRule(String ruleTitle);

    void dissatisfyRule(String ruleTitle);

    void finishProcessing();
}
