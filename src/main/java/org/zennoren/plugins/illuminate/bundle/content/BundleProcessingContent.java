package org.zennoren.plugins.illuminate.bundle.content;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

/**
 * What processing-content.toml holds: the processing rules, in the order they run.
 */
public record BundleProcessingContent(@JsonProperty("rules") List<Rule> rules) {
    /**
     * When every field in "when" equals the message's value, the fields in "set" are set.
     */
    public record Rule(@JsonProperty("title") String title,
                       @JsonProperty("when") Map<String, Object> when,
                       @JsonProperty("set") Map<String, Object> set) {
    }
}
