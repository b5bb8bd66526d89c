/*
 * One catalog document. The string id is stored as a MongoDB ObjectId in _id, and null fields are
 * omitted when written.
 */
package org.zennoren.plugins.archive.metadata.db.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * An archive in the catalog: its database id, its backend and its metadata.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record CatalogEntryDTO(@Id @ObjectId String id,
                              @JsonProperty("backend_id") String backendId,
                              @JsonProperty("archive_id") String archiveId,
                              @JsonProperty("index_name") String indexName,
                              @JsonProperty("document_count") long documentCount) {
    /**
     * Because of NON_NULL, the null id leaves _id out, so saving this copy inserts a new document
     * instead of reusing the old id.
     */
    public CatalogEntryDTO withoutId() {
        return new CatalogEntryDTO(null, backendId, archiveId, indexName, documentCount);
    }
}
