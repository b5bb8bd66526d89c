package org.zennoren.plugins.illuminate.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * The message fields to simulate, and the id of the input it came from, which may be empty.
 */
record IlluminateSimulationRequest(@JsonProperty("message") Map<String, Object> message,
                                   @JsonProperty("input_id") String inputId) {
}
