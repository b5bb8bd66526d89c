/*
 * Applies the rules held by the shared ConfigurationStateUpdater to one message and reports each
 * step to the listener. The listener hears start, then one satisfy or dissatisfy per rule by
 * title, then finish. The message is changed in place and returned as the result.
 */
package org.zennoren.plugins.illuminate.processing;

import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;

import org.zennoren.plugins.illuminate.bundle.content.BundleProcessingContent;
import org.zennoren.plugins.pipelineprocessor.processors.ConfigurationStateUpdater;
import org.zennoren.plugins.pipelineprocessor.processors.listeners.InterpreterListener;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.Messages;

/**
 * Runs the processing rules in force on a message, in order, so a rule sees the fields that the
 * rules before it set.
 */
public class IlluminateMessageProcessor {
    private final ConfigurationStateUpdater configurationStateUpdater;

    @Inject
    public IlluminateMessageProcessor(ConfigurationStateUpdater configurationStateUpdater) {
        this.configurationStateUpdater = configurationStateUpdater;
    }

    public Messages process(Message message, InterpreterListener listener) {
        listener.startProcessing();
        // getRules returns the whole list once, so an updateRules call during the loop swaps in a
        // new list without touching the one being walked.
        for (BundleProcessingContent.Rule rule : configurationStateUpdater.getRules()) {
            if (matches(rule.when(), message)) {
                listener.satisfyRule(rule.title());
                // Adds each set entry as a message field, so the when clauses of later rules see
                // it.
                rule.set().forEach(message::addField);
            } else {
                listener.dissatisfyRule(rule.title());
            }
        }
        listener.finishProcessing();
        return message;
    }

    private static boolean matches(Map<String, Object> when, Message message) {
        // A rule matches only when every when entry equals the message field by Objects.equals, so
        // types must agree: 5 against "5" fails. An absent field matches only a null value, and an
        // empty when matches every message.
        return when.entrySet().stream().allMatch(field -> Objects.equals(field.getValue(), message.getField(field.getKey())));
    }
}
