/*
 * Restores one archived index into a new index of the archive index set, then makes that index
 * read-only and submits an index range calculation for it. The constructor registers the instance
 * on the event bus so that a HALTING lifecycle event cancels the restore, and run() unregisters it
 * when it ends. run() creates the progress monitor before doRun starts, and cancel() and
 * getProcessedDocuments() read that monitor. totalDocuments is taken from the archive metadata.
 * Both fields are volatile so that another thread polling progress sees current values. The
 * restore stops with a warning when no archive index set can be found or the target index already
 * exists.
 */
package org.zennoren.plugins.archive.job;

import com.google.common.collect.ImmutableMap;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.assistedinject.Assisted;

import java.util.Optional;

import javax.inject.Inject;

import org.zennoren.plugins.archive.backends.ArchiveBackend;
import org.zennoren.plugins.archive.backends.ArchiveBackendConfig;
import org.zennoren.plugins.archive.backends.ArchiveBackendFactory;
import org.zennoren.plugins.archive.exceptions.ArchivingException;
import org.zennoren.plugins.archive.indexer.ArchiveIndexSetProvider;
import org.zennoren.plugins.archive.indexer.ArchiveIndexSetWrapper;
import org.zennoren.plugins.archive.indexer.IndexTools;
import org.zennoren.plugins.archive.metadata.IndexArchiveMetadata;
import org.graylog2.audit.AuditActor;
import org.graylog2.audit.AuditEventSender;
import org.graylog2.indexer.IndexSet;
import org.graylog2.indexer.IndexSetRegistry;
import org.graylog2.indexer.indices.HealthStatus;
import org.graylog2.indexer.indices.Indices;
import org.graylog2.indexer.ranges.CreateNewSingleIndexRangeJob;
import org.graylog2.plugin.lifecycles.Lifecycle;
import org.graylog2.plugin.system.NodeId;
import org.graylog2.system.jobs.SystemJobConcurrencyException;
import org.graylog2.system.jobs.SystemJobManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchiveRestoreJob {
    private static final Logger LOG = LoggerFactory.getLogger(ArchiveRestoreJob.class);

    private final Indices indices;
    private final IndexSetRegistry indexSetRegistry;
    private final IndexTools indexTools;
    private final CreateNewSingleIndexRangeJob.Factory singleIndexRangeJobFactory;
    private final SystemJobManager systemJobManager;
    private final EventBus eventBus;
    private final AuditEventSender auditEventSender;
    private final NodeId nodeId;

    private final ArchiveIndexSetProvider archiveIndexSetProvider;
    private final ArchiveBackendFactory backendFactory;
    private final ArchiveBackendConfig backendConfig;

    /**
     * Set by doRun from the metadata's document count and read by the system job's progress
     * calculation. Stays 0 if doRun returns early because no archive index set exists.
     */
    private volatile long totalDocuments = 0;
    /**
     * Null until run() starts, so every reader checks for null first.
     */
    private volatile ArchivingProgressMonitor progressMonitor;

    @Inject
    public ArchiveRestoreJob(Indices indices,
                             IndexSetRegistry indexSetRegistry,
                             IndexTools indexTools,
                             CreateNewSingleIndexRangeJob.Factory singleIndexRangeJobFactory,
                             SystemJobManager systemJobManager,
                             EventBus eventBus, AuditEventSender auditEventSender, NodeId nodeId,
                             ArchiveIndexSetProvider archiveIndexSetProvider,
                             ArchiveBackendFactory backendFactory,
                             @Assisted ArchiveBackendConfig backendConfig) {
        this.indices = indices;
        this.indexSetRegistry = indexSetRegistry;
        this.indexTools = indexTools;
        this.singleIndexRangeJobFactory = singleIndexRangeJobFactory;
        this.systemJobManager = systemJobManager;
        this.eventBus = eventBus;
        this.auditEventSender = auditEventSender;
        this.nodeId = nodeId;
        this.archiveIndexSetProvider = archiveIndexSetProvider;
        this.backendFactory = backendFactory;
        this.backendConfig = backendConfig;

        // Registered here rather than in run(), so a shutdown event can arrive before run(). In
        // that case cancel() finds no monitor and does nothing.
        eventBus.register(this);
    }

    @Subscribe
    public void handleServerShutdown(Lifecycle lifecycle) {
        // Only HALTING cancels the restore; any other lifecycle state is ignored.
        if (lifecycle == Lifecycle.HALTING) {
            LOG.warn("Server is shutting down, stopping current restore process!");
            cancel();
        }
    }

    public void run(IndexArchiveMetadata metadata) {
        try {
            // The same monitor is passed to restoreArchive and checked after it returns, so a
            // cancel() during the restore is seen both there and here.
            progressMonitor = new ArchivingProgressMonitor(metadata.indexName());
            doRun(metadata, backendFactory.create(backendConfig));
        } finally {
            // In finally, so the bus stops delivering shutdown events to this instance even when
            // doRun throws, for example when the health check fails.
            eventBus.unregister(this);
        }
    }

    private void doRun(IndexArchiveMetadata metadata, ArchiveBackend backend) {
        Optional<IndexSet> indexSetOptional = archiveIndexSetProvider.get();
        if (!indexSetOptional.isPresent()) {
            LOG.warn("Unable to find or create archive index set! Restore aborted!");
            return;
        }
        // The target index name comes from IndexTools, based on the archived index name and the
        // archive index set. The exists check and every later index call use this name.
        final String indexName = indexTools.restoredIndexName(metadata.indexName(), indexSetOptional.get());

        // The builder is kept unbuilt. Each audit event calls build() on it and gets the same
        // two-entry map.
        final ImmutableMap.Builder<String, Object> auditContext = ImmutableMap.<String, Object>builder()
                .put("archiveId", metadata.archiveId())
                .put("indexName", indexName);

        // Set before the exists check, so the reported total reflects the archive even when the
        // restore stops because the index already exists.
        totalDocuments = metadata.documentCount();

        // An existing index is never overwritten. The method returns without sending any audit
        // event.
        if (indices.exists(indexName)) {
            LOG.warn("Index \"{}\" already exists! Restore aborted!", indexName);
            return;
        }

        final ArchiveIndexSetWrapper indexSet = new ArchiveIndexSetWrapper(indexSetOptional.get(), indexName);

        LOG.info("Restoring {} documents into index: {}", totalDocuments, indexName);
        indices.create(indexName, indexSet);
        final HealthStatus result = indices.waitForRecovery(indexName);
        // If recovery does not reach a healthy status, checkIfHealthy throws
        // IllegalStateException. That exception leaves run(), and the new index stays in place.
        Indices.checkIfHealthy(result, status -> new IllegalStateException("Timed out waiting for new index to become healthy!"));

        indices.markIndexReopened(indexName);
        // Index creation is audited as a success before any documents are written. A later failure
        // or cancellation sends a separate stop event and leaves the index in place.
        auditEventSender.success(AuditActor.system(nodeId), "archive:es_index:create", auditContext.build());

        try {
            backend.restoreArchive(metadata, indexSet, progressMonitor);
        } catch (ArchivingException e) {
            LOG.error("Unable to restore archive " + metadata.archiveId() + " into index: " + indexName, e);
            auditEventSender.failure(AuditActor.system(nodeId), "archive:archive_restore_job:stop", auditContext.build());
            return;
        }

        // Cancellation is checked only once restoreArchive has returned. A cancelled restore skips
        // setReadOnly and the range calculation, so its index stays writable.
        if (progressMonitor.isCancelled()) {
            LOG.info("Restore of index \"{}\" cancelled.", indexName);
            auditEventSender.success(AuditActor.system(nodeId), "archive:archive_restore_job:stop", auditContext.build());
            return;
        }
        LOG.info("Restored {} of {} documents into index: {}", progressMonitor.getProcessedDocuments(), totalDocuments, indexName);

        auditEventSender.success(AuditActor.system(nodeId), "archive:archive:restore", auditContext.build());

        // Only a restore that was neither failed nor cancelled reaches this point and gets a
        // read-only index.
        indices.setReadOnly(indexName);

        try {
            // The range job is created with every registered index set. If the manager rejects it
            // with SystemJobConcurrencyException, the error is only logged and the restore still
            // counts as finished.
            systemJobManager.submit(singleIndexRangeJobFactory.create(indexSetRegistry.getAll(), indexName));
        } catch (SystemJobConcurrencyException e) {
            LOG.error("Unable to trigger index range calculation for index: " + indexName, e);
        }
    }

    /**
     * Only sets the monitor's cancelled flag. The running restore notices it through the shared
     * monitor.
     */
    public void cancel() {
        // The progress monitor only exists once run() has started
        if (progressMonitor != null) {
            progressMonitor.setCancelled();
        }
    }

    public long getTotalDocuments() {
        return totalDocuments;
    }

    /**
     * Returns 0 until run() has created the monitor.
     */
    public long getProcessedDocuments() {
        if (progressMonitor != null) {
            return progressMonitor.getProcessedDocuments();
        }
        return 0;
    }

    /**
     * Assisted-injection factory: the caller supplies the backend config and Guice injects the
     * other constructor arguments.
     */
    public interface Factory {
        ArchiveRestoreJob create(ArchiveBackendConfig backendConfig);
    }
}
