// Stand-in for the host server's class.
package org.graylog2.rest.models.messages.responses;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public record ResultMessageSummary(@JsonProperty("highlight_ranges") Map<String, Object> highlightRanges,
                                   @JsonProperty("message") Map<String, Object> message,
                                   @JsonProperty("index") String index) {
    public static ResultMessageSummary create(Map<String, Object> highlightRanges, Map<String, Object> message, String index) {
        return new ResultMessageSummary(highlightRanges, message, index);
    }
}
