// Stand-in for the host server's class.
package org.graylog2.indexer;

public interface IndexSet {
    String getIndexPrefix();

    String getActiveWriteIndex();
}
