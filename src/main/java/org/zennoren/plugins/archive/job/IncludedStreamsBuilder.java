package org.zennoren.plugins.archive.job;

import com.google.common.collect.ImmutableSet;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.graylog2.plugin.database.Persisted;
import org.graylog2.streams.StreamService;

/**
 * A helper class to compute the included {@link org.graylog2.plugin.streams.Stream}s from a set of excluded stream ids.
 */
public class IncludedStreamsBuilder {

    /** Id of the default stream */
    public static final String LEGACY_DEFAULT_STREAM = "default";

    private final StreamService streamService;

    @Inject
    public IncludedStreamsBuilder(StreamService streamService) {
        this.streamService = streamService;
    }

    /**
     * An empty Optional means no restriction. Otherwise the result holds the ids of the streams
     * stored now, minus the excluded ones. Excluded ids that match no stream have no effect.
     */
    public Optional<Set<String>> fromExcludedStreams(Set<String> excludedStreams) {
        // No excluded streams: no restriction on the included streams
        if (excludedStreams.isEmpty()) {
            return Optional.empty();
        }

        final Set<String> streamIds = streamService.loadAll().stream()
                .map(Persisted::getId)
                .filter(streamId -> !excludedStreams.contains(streamId))
                .collect(Collectors.toSet());
        // If every stream is excluded, this is an empty set, meaning no stream is included. That
        // is different from Optional.empty().
        return Optional.of(ImmutableSet.copyOf(streamIds));
    }
}
