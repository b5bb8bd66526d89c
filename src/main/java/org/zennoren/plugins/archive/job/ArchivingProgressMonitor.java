package org.zennoren.plugins.archive.job;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the documents processed for one index and carries the cancel request to the backend.
 */
public class ArchivingProgressMonitor {
    private final AtomicLong processedDocuments = new AtomicLong();
    private volatile boolean cancelled = false;

    public ArchivingProgressMonitor(String indexName) {
    }

    public void documentProcessed() {
        processedDocuments.incrementAndGet();
    }

    public long getProcessedDocuments() {
        return processedDocuments.get();
    }

    public void setCancelled() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
