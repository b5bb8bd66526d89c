/*
 * Returns the index set whose prefix is "restored-archive", registering a minimal one in the
 * IndexSetRegistry when no registered set has that prefix. The method is synchronized, so
 * concurrent calls on one provider don't both find nothing and both add a set.
 */
package org.zennoren.plugins.archive.indexer;

import java.util.Optional;

import javax.inject.Inject;

import org.graylog2.indexer.IndexSet;
import org.graylog2.indexer.IndexSetRegistry;

/**
 * The index set that archives are restored into, created in the registry when it is missing.
 */
public class ArchiveIndexSetProvider {
    public static final String INDEX_PREFIX = "restored-archive";

    private final IndexSetRegistry indexSetRegistry;

    @Inject
    public ArchiveIndexSetProvider(IndexSetRegistry indexSetRegistry) {
        this.indexSetRegistry = indexSetRegistry;
    }

    public synchronized Optional<IndexSet> get() {
        // Comparing from the constant side keeps the filter null-safe for sets without a prefix.
        // If several sets share the prefix, the first one the registry yields wins.
        final Optional<IndexSet> indexSet = indexSetRegistry.getAll().stream()
                .filter(set -> INDEX_PREFIX.equals(set.getIndexPrefix()))
                .findFirst();
        if (indexSet.isPresent()) {
            return indexSet;
        }
        // The returned Optional is never empty: it holds either the found set or this new one.
        final IndexSet archiveIndexSet = new ArchiveIndexSet();
        indexSetRegistry.add(archiveIndexSet);
        return Optional.of(archiveIndexSet);
    }

    /**
     * A minimal set whose write index is the prefix plus "_deflector", that is
     * "restored-archive_deflector".
     */
    private static class ArchiveIndexSet implements IndexSet {
        @Override
        public String getIndexPrefix() {
            return INDEX_PREFIX;
        }

        @Override
        public String getActiveWriteIndex() {
            return INDEX_PREFIX + "_deflector";
        }
    }
}
