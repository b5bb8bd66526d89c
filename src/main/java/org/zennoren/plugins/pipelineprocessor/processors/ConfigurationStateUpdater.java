/*
 * Holds the current rule list, written through updateRules and read for each message through
 * getRules.
 */
package org.zennoren.plugins.pipelineprocessor.processors;

import java.util.List;

import javax.inject.Singleton;

import org.zennoren.plugins.illuminate.bundle.content.BundleProcessingContent;

/**
 * Keeps the processing rules in force.
 */
@Singleton
public class ConfigurationStateUpdater {
    /**
     * Volatile, so readers see a new list once it is set; it starts empty, so no rules run before
     * the first update.
     */
    private volatile List<BundleProcessingContent.Rule> rules = List.of();

    public List<BundleProcessingContent.Rule> getRules() {
        return rules;
    }

    public void updateRules(List<BundleProcessingContent.Rule> rules) {
        // List.copyOf gives an immutable copy and throws on a null list or a null element.
        this.rules = List.copyOf(rules);
    }
}
