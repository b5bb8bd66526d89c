/*
 * Carries a simulation's result messages, the tracer's timed steps and the total elapsed
 * microseconds, serialized under snake_case keys.
 */
package org.zennoren.plugins.pipelineprocessor.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.zennoren.plugins.pipelineprocessor.simulator.PipelineInterpreterTracer;
import org.graylog2.rest.models.messages.responses.ResultMessageSummary;

public record SimulationResponse(@JsonProperty("messages") List<ResultMessageSummary> messages,
                                 @JsonProperty("simulation_trace") List<PipelineInterpreterTracer.PipelineInterpreterTrace> simulationTrace,
                                 @JsonProperty("took_microseconds") long tookMicroseconds) {
    /**
     * Static factory that passes its three arguments to the canonical constructor unchanged.
     */
    public static SimulationResponse create(List<ResultMessageSummary> messages,
                                            List<PipelineInterpreterTracer.PipelineInterpreterTrace> simulationTrace,
                                            long tookMicroseconds) {
        return new SimulationResponse(messages, simulationTrace, tookMicroseconds);
    }
}
