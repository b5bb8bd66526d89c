package org.zennoren.plugins.archive.indexer;

import org.graylog2.indexer.IndexSet;

public class IndexTools {
    /**
     * For example "logs_0" restored into the index set "restored-archive" is
     * "restored-archive_logs_0".
     */
    public String restoredIndexName(String indexName, IndexSet indexSet) {
        return indexSet.getIndexPrefix() + "_" + indexName;
    }
}
