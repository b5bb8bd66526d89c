/*
 * Runs one caller-supplied message through the Illuminate message processor and reports what came
 * out, for testing without changing the system. It builds a Message from the request and
 * optionally tags its source input, then processes it with a fresh tracer's listener attached. The
 * output messages are turned into summaries, and the response adds the tracer's execution trace
 * and elapsed time.
 */
package org.zennoren.plugins.illuminate.rest;

import com.google.common.base.Strings;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.illuminate.processing.IlluminateMessageProcessor;
import org.zennoren.plugins.pipelineprocessor.processors.ConfigurationStateUpdater;
import org.zennoren.plugins.pipelineprocessor.rest.SimulationResponse;
import org.zennoren.plugins.pipelineprocessor.simulator.PipelineInterpreterTracer;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.database.NotFoundException;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.Messages;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.models.messages.responses.ResultMessageSummary;
import org.graylog2.shared.rest.resources.RestResource;
import org.graylog2.streams.StreamService;

@Api(value = "Illuminate/Simulator", description = "Simulate Illuminate message processor")
@Path("/illuminate/simulate")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@RequiresAuthentication
public class IlluminateSimulatorResource extends RestResource implements PluginRestResource {
    private final ConfigurationStateUpdater pipelineStateUpdater;
    private final StreamService streamService;
    private final IlluminateMessageProcessor messageProcessor;

    @Inject
    public IlluminateSimulatorResource(
            IlluminateMessageProcessor messageProcessor,
            ConfigurationStateUpdater pipelineStateUpdater,
            StreamService streamService) {
        this.messageProcessor = messageProcessor;
        this.pipelineStateUpdater = pipelineStateUpdater;
        this.streamService = streamService;
    }

    @ApiOperation(value = "Simulate the execution of the illuminate message processor")
    @POST
    @RequiresPermissions("pipeline_rule:read")
    @NoAuditEvent("only used to test pipelines, no changes made in the system")
    public SimulationResponse simulate(@ApiParam(name = "simulation", required = true) @NotNull IlluminateSimulationRequest request) throws NotFoundException {
        // The request's message data becomes a new Message, so the caller's input is never
        // processed in place.
        final Message message = new Message(request.message());
        // A null or empty input id leaves the source input unset, so the message is processed as
        // if it came from no particular input.
        if (!Strings.isNullOrEmpty(request.inputId())) {
            message.setSourceInputId(request.inputId());
        }

        final List<ResultMessageSummary> simulationResults = new ArrayList<>();


        // A new tracer per call keeps the trace and timing limited to this simulation run.
        final PipelineInterpreterTracer pipelineInterpreterTracer = new PipelineInterpreterTracer();
        final Messages processedMessages = messageProcessor.process(
                message,
                pipelineInterpreterTracer.getSimulatorInterpreterListener());

        // Processing may yield more than one message, and each one becomes a summary. Only the
        // field map carries data, because the other two arguments are null and an empty string.
        for (Message processedMessage: processedMessages) {
            simulationResults.add(ResultMessageSummary.create(
                    null,
                    processedMessage.getFields(),
                    ""));
        }

        // Bundles the summaries with the trace and duration that the tracer recorded during
        // process().
        return SimulationResponse.create(simulationResults, pipelineInterpreterTracer.getExecutionTrace(), pipelineInterpreterTracer.took());
    }
}
