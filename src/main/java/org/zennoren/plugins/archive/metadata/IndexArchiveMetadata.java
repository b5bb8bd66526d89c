package org.zennoren.plugins.archive.metadata;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * What archive-metadata.json holds about one archived index.
 */
public record IndexArchiveMetadata(@JsonProperty("archive_id") String archiveId,
                                   @JsonProperty("index_name") String indexName,
                                   @JsonProperty("document_count") long documentCount) {
}
