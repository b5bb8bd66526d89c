/*
 * Defines an immutable stored pack as an AutoValue class whose getters and builder setters share
 * snake_case keys through the FIELD constants. toBuilder copies a record so that one property,
 * such as enabled, can change while the rest are kept.
 */
package org.zennoren.plugins.illuminate.bundle.dao;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.Set;

/**
 * One pack of a stored bundle. Jackson builds instances through the builder.
 */
@AutoValue
@JsonAutoDetect
@JsonDeserialize(builder = AutoValue_SpotlightPackRecord.Builder.class)
public abstract class SpotlightPackRecord {
    /**
     * Each key names both a getter's output and a builder setter's input, so reading and writing
     * stay in step.
     */
    public static final String FIELD_PACK_ID = "pack_id";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_IS_CORE = "is_core";
    public static final String FIELD_ENABLED = "enabled";
    public static final String FIELD_REQUIRED_INDICES = "required_indices";

    @JsonProperty(FIELD_PACK_ID)
    public abstract String packId();

    @JsonProperty(FIELD_TITLE)
    public abstract String title();

    @JsonProperty(FIELD_DESCRIPTION)
    public abstract String description();

    @JsonProperty(FIELD_IS_CORE)
    public abstract boolean isCore();

    @JsonProperty(FIELD_ENABLED)
    public abstract boolean enabled();

    @JsonProperty(FIELD_REQUIRED_INDICES)
    public abstract Set<String> requiredIndices();

    /**
     * Returns a builder preset with every property of this record, so only the setters that are
     * called change anything.
     */
    public abstract Builder toBuilder();

    public static Builder builder() {
        return new AutoValue_SpotlightPackRecord.Builder();
    }

    @AutoValue.Builder
    public static abstract class Builder {
        @JsonProperty(FIELD_PACK_ID)
        public abstract Builder packId(String packId);

        @JsonProperty(FIELD_TITLE)
        public abstract Builder title(String title);

        @JsonProperty(FIELD_DESCRIPTION)
        public abstract Builder description(String description);

        @JsonProperty(FIELD_IS_CORE)
        public abstract Builder isCore(boolean isCore);

        @JsonProperty(FIELD_ENABLED)
        public abstract Builder enabled(boolean enabled);

        @JsonProperty(FIELD_REQUIRED_INDICES)
        public abstract Builder requiredIndices(Set<String> requiredIndices);

        public abstract SpotlightPackRecord build();
    }
}
