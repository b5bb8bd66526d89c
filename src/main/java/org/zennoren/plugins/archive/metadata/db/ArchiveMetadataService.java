/*
 * Stores and finds archive catalog entries in the MongoDB collection "archive_catalog" through
 * mongojack, which maps each document to a CatalogEntryDTO with Jackson. Entries are keyed for
 * lookup by backend id plus archive id.
 */
package org.zennoren.plugins.archive.metadata.db;

import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;

import java.util.Optional;

import javax.inject.Inject;

import org.bson.UuidRepresentation;
import org.mongojack.JacksonMongoCollection;
import org.zennoren.plugins.archive.metadata.db.dto.CatalogEntryDTO;

/**
 * The archive catalog in MongoDB.
 */
public class ArchiveMetadataService {
    public static final String COLLECTION_NAME = "archive_catalog";

    private final JacksonMongoCollection<CatalogEntryDTO> collection;

    @Inject
    public ArchiveMetadataService(MongoDatabase database) {
        // STANDARD fixes how UUID values are encoded in BSON for this collection.
        this.collection = JacksonMongoCollection.builder().build(database, COLLECTION_NAME, CatalogEntryDTO.class, UuidRepresentation.STANDARD);
    }

    public void save(CatalogEntryDTO entry) {
        // Each call inserts a new document. An entry with a null id has no _id field under
        // NON_NULL, so MongoDB assigns an ObjectId.
        collection.insertOne(entry);
    }

    public Optional<CatalogEntryDTO> findByBackendAndArchiveId(String backendId, String archiveId) {
        // The filter uses the stored field names backend_id and archive_id. first() yields null
        // when nothing matches, and ofNullable turns that into an empty Optional.
        return Optional.ofNullable(collection.find(Filters.and(Filters.eq("backend_id", backendId), Filters.eq("archive_id", archiveId))).first());
    }
}
