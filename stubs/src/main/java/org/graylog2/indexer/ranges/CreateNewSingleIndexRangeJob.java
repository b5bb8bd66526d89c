// Stand-in for the host server's class.
package org.graylog2.indexer.ranges;

import com.google.inject.assistedinject.Assisted;

import java.util.Set;

import javax.inject.Inject;

import org.graylog2.indexer.IndexSet;
import org.graylog2.system.jobs.SystemJob;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateNewSingleIndexRangeJob extends SystemJob {
    private static final Logger LOG = LoggerFactory.getLogger(CreateNewSingleIndexRangeJob.class);

    private final String indexName;

    @Inject
    public CreateNewSingleIndexRangeJob(@Assisted Set<IndexSet> indexSets, @Assisted String indexName) {
        // The index sets passed in are ignored here.
        this.indexName = indexName;
    }

    public String getIndexName() {
        return indexName;
    }

    @Override
    public void execute() {
        // Only logs here; the host's job calculates the index's time range and stores it.
        LOG.info("Calculated index range of index {}", indexName);
    }

    @Override
    public void requestCancel() {
    }

    @Override
    public int getProgress() {
        return 0;
    }

    @Override
    public int maxConcurrency() {
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean providesProgress() {
        return false;
    }

    @Override
    public boolean isCancelable() {
        return false;
    }

    @Override
    public String getDescription() {
        return "Creates the index range of a new index";
    }

    @Override
    public String getInfo() {
        return "Calculating index range of index " + indexName;
    }

    @Override
    public String getClassName() {
        return getClass().getCanonicalName();
    }

    public interface Factory {
        CreateNewSingleIndexRangeJob create(Set<IndexSet> indexSets, String indexName);
    }
}
