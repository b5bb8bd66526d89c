/*
 * Stores bundle records in one MongoDB collection mapped to BundleRecord by Jackson, and finds
 * them by bundle id, version or enabled flag, each lookup returning the first match as an
 * Optional. Switching the active bundle takes two calls in order: disableActiveBundle clears the
 * flag on every enabled record, then enableBundle sets it on one. Pack flags and executed index
 * updates change by reading the whole record, rebuilding it and saving it, and the save replaces
 * the stored document whole, keyed by _id.
 */
package org.zennoren.plugins.illuminate.bundle.dao;

import com.google.common.collect.Sets;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.Updates;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.bson.UuidRepresentation;
import org.bson.conversions.Bson;
import org.mongojack.JacksonMongoCollection;

import static org.zennoren.plugins.illuminate.bundle.dao.BundleRecord.FIELD_BUNDLE_ID;
import static org.zennoren.plugins.illuminate.bundle.dao.BundleRecord.FIELD_ENABLED;
import static org.zennoren.plugins.illuminate.bundle.dao.BundleRecord.FIELD_VERSION;

/**
 * Bundle records in MongoDB. At most one bundle is enabled, the active one.
 */
public class MongoBundleDao implements BundleDao {
    public static final String COLLECTION_NAME = "illuminate_bundles";

    private final JacksonMongoCollection<BundleRecord> collection;

    @Inject
    public MongoBundleDao(MongoDatabase database) {
        // Opens the illuminate_bundles collection with BundleRecord as its document type and UUIDs
        // stored in the standard binary representation.
        this.collection = JacksonMongoCollection.builder().build(database, COLLECTION_NAME, BundleRecord.class, UuidRepresentation.STANDARD);
    }

    @Override
    public int delete(String bundleId) {
        // Removes every record with this bundle id, not only the first, and returns how many went,
        // narrowing the long count to int.
        return (int) collection.deleteMany(Filters.eq(FIELD_BUNDLE_ID, bundleId)).getDeletedCount();
    }

    @Override
    public List<BundleRecord> readAll() {
        // Loads the whole collection into a new list, in the order the server returns it.
        return collection.find().into(new ArrayList<>());
    }

    @Override
    public Optional<BundleRecord> readOne(String bundleId) {
        return findOne(Filters.eq(FIELD_BUNDLE_ID, bundleId));
    }

    @Override
    public BundleRecord save(BundleRecord record) {
        // Upsert keyed on _id: replaces the stored document whole, or inserts it if no document
        // has that id, then returns the argument itself.
        collection.replaceOne(Filters.eq("_id", record.id()), record, new ReplaceOptions().upsert(true));
        return record;
    }

    @Override
    public Optional<BundleRecord> readOneByVersion(String bundleVersion) {
        return findOne(Filters.eq(FIELD_VERSION, bundleVersion));
    }

    @Override
    public Optional<BundleRecord> getActiveBundle() {
        // With more than one enabled record, this returns whichever one the server finds first.
        return findOne(Filters.eq(FIELD_ENABLED, true));
    }

    @Override
    public void disableActiveBundle() {
        // Clears the flag on every enabled record, however many there are; it has to run before
        // enableBundle if only one record is to stay enabled.
        collection.updateMany(Filters.eq(FIELD_ENABLED, true), Updates.set(FIELD_ENABLED, false));
    }

    @Override
    public void enableBundle(String bundleId) {
        // Sets the flag on the first record with this id only and leaves every other record as it
        // is; an unknown id changes nothing.
        collection.updateOne(Filters.eq(FIELD_BUNDLE_ID, bundleId), Updates.set(FIELD_ENABLED, true));
    }

    @Override
    public void markPacksAsEnabled(String bundleId, Set<String> packIds) {
        markPacks(bundleId, packIds, true);
    }

    @Override
    public void markPacksAsDisabled(String bundleId, Set<String> packIds) {
        markPacks(bundleId, packIds, false);
    }

    /**
     * Rebuilds the pack list, setting the flag only on packs whose id is in packIds and keeping
     * the others as they were, then saves the whole record. For example, packIds {b} over packs a,
     * b, c changes only b. An unknown bundle id does nothing.
     */
    private void markPacks(String bundleId, Set<String> packIds, boolean enabled) {
        readOne(bundleId).ifPresent(record -> save(record.toBuilder()
                .packs(record.packs().stream()
                        .map(pack -> packIds.contains(pack.packId()) ? pack.toBuilder().enabled(enabled).build() : pack)
                        .collect(Collectors.toList()))
                .build()));
    }

    /**
     * Read and saved whole, since the stored set may be null.
     */
    @Override
    public void markIndexUpdateAsExecuted(String bundleId, String indexUpdateId) {
        readOne(bundleId).ifPresent(record -> {
            // Copies into a new mutable set, starting empty when nothing is stored; adding an id
            // that is already there leaves the set as it was.
            final Set<String> executed = record.executedIndexUpdates() == null ? Sets.newHashSet() : Sets.newHashSet(record.executedIndexUpdates());
            executed.add(indexUpdateId);
            save(record.toBuilder().executedIndexUpdates(executed).build());
        });
    }

    @Override
    public long countBundlesByVersion(String bundleVersion) {
        return collection.countDocuments(Filters.eq(FIELD_VERSION, bundleVersion));
    }

    @Override
    public long countTotalBundles() {
        return collection.countDocuments();
    }

    private Optional<BundleRecord> findOne(Bson filter) {
        // first() gives null when nothing matches, and ofNullable turns that into an empty
        // Optional.
        return Optional.ofNullable(collection.find(filter).first());
    }
}
