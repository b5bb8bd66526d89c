package org.zennoren.plugins.archive.indexer;

import org.graylog2.indexer.IndexSet;

/**
 * The archive index set with the restored index as its write index.
 */
public class ArchiveIndexSetWrapper implements IndexSet {
    private final IndexSet indexSet;
    private final String indexName;

    public ArchiveIndexSetWrapper(IndexSet indexSet, String indexName) {
        this.indexSet = indexSet;
        this.indexName = indexName;
    }

    @Override
    public String getIndexPrefix() {
        return indexSet.getIndexPrefix();
    }

    @Override
    public String getActiveWriteIndex() {
        return indexName;
    }
}
