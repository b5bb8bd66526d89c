/*
 * Abstract value type for a stored bundle: its id, descriptive text, version, file id, enabled
 * flag, packs, and the ids of index updates already run. Jackson writes it through the annotated
 * accessors. Jackson reads it through the concrete Builder named in @JsonDeserialize, matching
 * each key to the setter that carries the same @JsonProperty constant. Two helper methods answer
 * questions about packs and executed updates.
 */
package org.zennoren.plugins.illuminate.bundle.dao;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.bson.types.ObjectId;
import org.mongojack.Id;

@AutoValue
@JsonAutoDetect
@JsonDeserialize(builder = AutoValue_BundleRecord.Builder.class)
public abstract class BundleRecord {

    /**
     * Accessors and builder setters share these constants, so renaming a key here changes reading
     * and writing together.
     */
    private static final String FIELD_ID = "_id";
    public static final String FIELD_BUNDLE_ID = "bundle_id";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_VERSION = "version";
    public static final String FIELD_FILE_ID = "file_id";
    public static final String FIELD_ENABLED = "enabled";
    public static final String FIELD_PACKS = "packs";
    public static final String FIELD_EXECUTED_INDEX_UPDATES = "executed_index_updates";

    @Id
    @JsonProperty(FIELD_ID)
    public abstract ObjectId id();

    @JsonProperty(FIELD_BUNDLE_ID)
    public abstract String bundleId();

    @JsonProperty(FIELD_TITLE)
    public abstract String title();

    @JsonProperty(FIELD_DESCRIPTION)
    public abstract String description();

    @JsonProperty(FIELD_VERSION)
    public abstract String version();

    @JsonProperty(FIELD_FILE_ID)
    public abstract String fileId();

    @JsonProperty(FIELD_ENABLED)
    public abstract boolean enabled();

    @JsonProperty(FIELD_PACKS)
    public abstract List<SpotlightPackRecord> packs();

    @JsonProperty(FIELD_EXECUTED_INDEX_UPDATES)
    @Nullable
    public abstract Set<String> executedIndexUpdates();

    /**
     * True when at least one pack is enabled and not core. Core packs never count, and an empty
     * pack list gives false.
     */
    public boolean hasEnabledNonCorePacks() {
        return this.packs().stream().anyMatch(p -> !p.isCore() && p.enabled());
    }

    public boolean indexUpdateAlreadyExecuted(String indexUpdateId) {
        // A record without executed updates has a null set, which counts as nothing executed
        // rather than causing an error.
        return executedIndexUpdates() != null && executedIndexUpdates().contains(indexUpdateId);
    }

    public abstract Builder toBuilder();

    public static Builder builder() {
        return new AutoValue_BundleRecord.Builder();
    }

    @AutoValue.Builder
    public static abstract class Builder {
        @JsonProperty(FIELD_ID)
        public abstract Builder id(ObjectId id);

        @JsonProperty(FIELD_BUNDLE_ID)
        public abstract Builder bundleId(String bundleId);

        @JsonProperty(FIELD_TITLE)
        public abstract Builder title(String title);

        @JsonProperty(FIELD_DESCRIPTION)
        public abstract Builder description(String description);

        @JsonProperty(FIELD_VERSION)
        public abstract Builder version(String version);

        @JsonProperty(FIELD_FILE_ID)
        public abstract Builder fileId(String fileId);

        @JsonProperty(FIELD_ENABLED)
        public abstract Builder enabled(boolean enabled);

        @JsonProperty(FIELD_PACKS)
        public abstract Builder packs(List<SpotlightPackRecord> packs);

        @Nullable
        @JsonProperty(FIELD_EXECUTED_INDEX_UPDATES)
        public abstract Builder executedIndexUpdates(Set<String> executedIndexUpdates);

        public abstract BundleRecord build();
    }


}
