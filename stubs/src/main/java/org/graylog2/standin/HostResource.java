// Stand-in for the host server's system resources: jobs, inputs and indices.
package org.graylog2.standin;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.graylog2.indexer.indices.Indices;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.MisfireException;
import org.graylog2.shared.inputs.InputRegistry;
import org.graylog2.system.jobs.SystemJob;
import org.graylog2.system.jobs.SystemJobManager;

/**
 * No permission checks in this class; the server's resources check the caller's permissions.
 */
@Path("/system")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class HostResource {
    private final SystemJobManager systemJobManager;
    private final InputRegistry inputRegistry;
    private final Map<String, MessageInput.Factory<?>> inputFactories;
    private final Indices indices;

    @Inject
    public HostResource(SystemJobManager systemJobManager, InputRegistry inputRegistry,
                        Map<String, MessageInput.Factory<?>> inputFactories, Indices indices) {
        this.systemJobManager = systemJobManager;
        this.inputRegistry = inputRegistry;
        this.inputFactories = inputFactories;
        this.indices = indices;
    }

    @GET
    @Path("/jobs")
    public List<Map<String, Object>> jobs() {
        return systemJobManager.getRunningJobs().values().stream()
                .map(job -> Map.<String, Object>of("id", job.getId(), "description", job.getDescription(),
                        "info", job.getInfo(), "progress", job.getProgress()))
                .collect(Collectors.toList());
    }

    @DELETE
    @Path("/jobs/{id}")
    public void cancelJob(@PathParam("id") String id) {
        final SystemJob job = systemJobManager.getRunningJobs().get(id);
        if (job == null) {
            throw new NotFoundException("No running system job " + id);
        }
        // Cancels without checking isCancelable; the server's resource refuses jobs that cannot be
        // cancelled.
        job.requestCancel();
    }

    /**
     * Body: {"type": "<input class name>", "configuration": {...}}.
     */
    @POST
    @Path("/inputs")
    @SuppressWarnings("unchecked")
    public Map<String, String> createInput(Map<String, Object> request) {
        final MessageInput.Factory<?> factory = inputFactories.get((String) request.get("type"));
        if (factory == null) {
            throw new BadRequestException("Unknown input type " + request.get("type"));
        }
        final MessageInput input = (MessageInput) factory.create(new Configuration((Map<String, Object>) request.getOrDefault("configuration", Map.of())));
        try {
            // The buffer given here drops every message; the server launches inputs with its input
            // buffer so messages reach processing.
            input.launch(message -> {
            });
        } catch (MisfireException e) {
            throw new BadRequestException(e.getMessage(), e);
        }
        inputRegistry.add(input);
        return Map.of("id", input.getId());
    }

    @DELETE
    @Path("/inputs/{id}")
    public void stopInput(@PathParam("id") String id) {
        final MessageInput input = inputRegistry.get(id);
        if (input == null) {
            throw new NotFoundException("No running input " + id);
        }
        inputRegistry.remove(input);
    }

    @GET
    @Path("/indices")
    public List<Map<String, Object>> indices() {
        return indices.getIndices().stream()
                .map(index -> Map.<String, Object>of("index", index, "document_count", indices.numberOfMessages(index),
                        "read_only", indices.isReadOnly(index)))
                .collect(Collectors.toList());
    }
}
