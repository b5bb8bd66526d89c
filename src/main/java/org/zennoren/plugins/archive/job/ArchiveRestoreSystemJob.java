/*
 * Adapts an ArchiveRestoreJob to SystemJob so the system job manager can run it, cancel it and
 * poll its progress. execute() calls run() with the metadata given at creation. Progress is
 * computed from the job's processed and total document counts.
 */
package org.zennoren.plugins.archive.job;

import com.google.inject.assistedinject.Assisted;

import javax.inject.Inject;

import org.zennoren.plugins.archive.metadata.IndexArchiveMetadata;
import org.graylog2.system.jobs.SystemJob;

public class ArchiveRestoreSystemJob extends SystemJob {
    /**
     * Returned by maxConcurrency(), which limits this job type to one running instance.
     */
    private static final int MAX_CONCURRENCY = 1;

    private final IndexArchiveMetadata metadata;
    private final ArchiveRestoreJob job;

    @Inject
    public ArchiveRestoreSystemJob(@Assisted IndexArchiveMetadata metadata, @Assisted ArchiveRestoreJob job) {
        this.metadata = metadata;
        this.job = job;
    }

    public String getIndexName() {
        return metadata.indexName();
    }

    @Override
    public void execute() {
        job.run(metadata);
    }

    @Override
    public void requestCancel() {
        job.cancel();
    }

    @Override
    public int getProgress() {
        // Guards against dividing by zero while the total is still unset, or when an archive
        // contains no documents.
        if (job.getTotalDocuments() <= 0) {
            return 0;
        }
        // Computes the percentage rounded down; for example, 250 of 1000 documents gives 0.25 ×
        // 100 = 25.
        return (int) Math.floor(((float) job.getProcessedDocuments() / job.getTotalDocuments()) * 100F);
    }

    @Override
    public int maxConcurrency() {
        return MAX_CONCURRENCY;
    }

    @Override
    public boolean providesProgress() {
        return true;
    }

    @Override
    public boolean isCancelable() {
        return true;
    }

    @Override
    public String getDescription() {
        return "Restores an index from the archive";
    }

    @Override
    public String getInfo() {
        return "Restoring documents from archived index: " + metadata.indexName();
    }

    @Override
    public String getClassName() {
        return getClass().getCanonicalName();
    }

    public interface Factory {
        ArchiveRestoreSystemJob create(IndexArchiveMetadata metadata, ArchiveRestoreJob job);
    }
}
