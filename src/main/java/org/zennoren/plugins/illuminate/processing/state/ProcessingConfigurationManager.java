/*
 * Loads the active bundle's processing rules through BundleManagementService and hands them to the
 * shared ConfigurationStateUpdater, which IlluminateMessageProcessor reads for each message.
 * restart has to be called after the active bundle changes for the new rules to take effect; until
 * then the updater keeps the list it was last given.
 */
package org.zennoren.plugins.illuminate.processing.state;

import java.util.List;

import javax.inject.Inject;

import org.zennoren.plugins.illuminate.bundle.BundleManagementService;
import org.zennoren.plugins.illuminate.bundle.content.BundleProcessingContent;
import org.zennoren.plugins.pipelineprocessor.processors.ConfigurationStateUpdater;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessingConfigurationManager {
    private static final Logger LOG = LoggerFactory.getLogger(ProcessingConfigurationManager.class);

    private final BundleManagementService bundleManagementService;
    private final ConfigurationStateUpdater configurationStateUpdater;

    @Inject
    public ProcessingConfigurationManager(BundleManagementService bundleManagementService,
                                          ConfigurationStateUpdater configurationStateUpdater) {
        this.bundleManagementService = bundleManagementService;
        this.configurationStateUpdater = configurationStateUpdater;
    }

    /**
     * Puts the enabled bundle's processing rules in force; with no enabled bundle, none.
     */
    public void restart() {
        // If the parsed processing content has no rules key, rules() returns null, and map turns
        // that into an empty Optional, so orElse gives an empty list here too, never null.
        final List<BundleProcessingContent.Rule> rules = bundleManagementService.readActiveProcessingContent()
                .map(BundleProcessingContent::rules)
                .orElse(List.of());
        LOG.info("Restarting Illuminate processing with {} rules", rules.size());
        // updateRules stores its own copy, so later changes to this list do not reach the
        // processor.
        configurationStateUpdater.updateRules(rules);
    }
}
