/*
 * Converts between metadata read from archive files and catalog entries: toDbDto adds the backend
 * id, and toMetadata drops the backend id and the database id.
 */
package org.zennoren.plugins.archive.metadata.db.dto;

import org.zennoren.plugins.archive.metadata.IndexArchiveMetadata;

public class DtoConverter {
    /**
     * The entry has no id until it is saved.
     */
    public static CatalogEntryDTO toDbDto(IndexArchiveMetadata metadata, String backendId) {
        return new CatalogEntryDTO(null, backendId, metadata.archiveId(), metadata.indexName(), metadata.documentCount());
    }

    /**
     * Copies archive id, index name and document count only, so converting there and back loses
     * the backend and database ids.
     */
    public static IndexArchiveMetadata toMetadata(CatalogEntryDTO entry) {
        return new IndexArchiveMetadata(entry.archiveId(), entry.indexName(), entry.documentCount());
    }
}
