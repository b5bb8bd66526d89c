/*
 * Declares the persistence operations for BundleRecord: deletion and lookup by bundle id, lookup
 * by version or by active state, saving, switching which bundle is enabled, toggling pack flags,
 * recording executed index updates, and counts.
 */
package org.zennoren.plugins.illuminate.bundle.dao;

import java.util.List;
import java.util.Optional;
import java.util.Set;

public interface BundleDao {
    int delete(String bundleId);

    List<BundleRecord> readAll();

    Optional<BundleRecord> readOne(String bundleId);

    BundleRecord save(BundleRecord record);

    Optional<BundleRecord> readOneByVersion(String bundleVersion);

    Optional<BundleRecord> getActiveBundle();

    void disableActiveBundle();

    void enableBundle(String bundleId);

    void markPacksAsEnabled(String bundleId, Set<String> packIds);

    void markPacksAsDisabled(String bundleId, Set<String> packIds);

    void markIndexUpdateAsExecuted(String bundleId, String indexUpdateId);

    long countBundlesByVersion(String bundleVersion);

    long countTotalBundles();
}
