/*
 * Maps the TOML metadata document onto records, binding each property to its snake_case key
 * through Jackson annotations.
 */
package org.zennoren.plugins.illuminate.bundle.content;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Set;

/**
 * What bundle.toml holds: the bundle's version, title and description, and its packs.
 */
public record BundleMetadata(@JsonProperty("version") String version,
                             @JsonProperty("title") String title,
                             @JsonProperty("description") String description,
                             @JsonProperty("packs") List<Pack> packs) {
    /**
     * One pack entry; is_core is a primitive boolean, so it never holds null, while
     * required_indices is a set, so repeated index names collapse to one.
     */
    public record Pack(@JsonProperty("pack_id") String packId,
                       @JsonProperty("title") String title,
                       @JsonProperty("description") String description,
                       @JsonProperty("is_core") boolean isCore,
                       @JsonProperty("required_indices") Set<String> requiredIndices) {
    }
}
