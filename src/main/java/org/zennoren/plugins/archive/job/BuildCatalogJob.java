/*
 * Rebuilds the archive catalog by reading each configured backend's on-disk JSON metadata and
 * saving a database entry for every archive that has none yet. Existing entries that differ from
 * the disk version are only logged, never updated. The archive counters and the cancel flag live
 * on the instance and are shared by all backends in one run(). A HALTING lifecycle event or
 * cancel() sets the flag, which is checked before each archive.
 */
package org.zennoren.plugins.archive.job;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;
import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import org.zennoren.plugins.archive.backends.ArchiveBackend;
import org.zennoren.plugins.archive.backends.ArchiveBackendConfig;
import org.zennoren.plugins.archive.backends.ArchiveBackendFactory;
import org.zennoren.plugins.archive.backends.ArchiveBackendService;
import org.zennoren.plugins.archive.config.ArchiveConfig;
import org.zennoren.plugins.archive.metadata.IndexArchiveMetadata;
import org.zennoren.plugins.archive.metadata.db.ArchiveMetadataService;
import org.zennoren.plugins.archive.metadata.db.dto.CatalogEntryDTO;
import org.zennoren.plugins.archive.metadata.db.dto.DtoConverter;
import org.zennoren.plugins.archive.metadata.json.JsonMetadataLoader;
import org.graylog2.plugin.lifecycles.Lifecycle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BuildCatalogJob {
    private static final Logger LOG = LoggerFactory.getLogger(BuildCatalogJob.class);
    private final EventBus eventBus;
    private final ArchiveMetadataService metadataService;
    private final JsonMetadataLoader.Factory metadataLoaderFactory;
    private final ArchiveBackendService backendService;
    private final ArchiveConfig config;
    private final ArchiveBackendFactory backendFactory;

    /**
     * Set by cancel() and the shutdown handler, and read in the per-archive loop. Once set it
     * stays set for this instance.
     */
    private final AtomicBoolean cancelRequested = new AtomicBoolean();

    /**
     * Accumulates across backends, so progress can drop when the next backend's archives are
     * added. For example, 10 of 10 done is 100%, but after adding 30 more it becomes 10/40 = 25%.
     */
    private final AtomicLong totalArchives = new AtomicLong();
    private final AtomicLong processedArchives = new AtomicLong();

    /**
     * Shows "n/a" until the first archive is scanned, then keeps the last archive id even after
     * the run ends.
     */
    private final AtomicReference<String> currentArchive = new AtomicReference<>("n/a");

    public String getCurrentArchive() {
        return currentArchive.get();
    }

    @Inject
    public BuildCatalogJob(EventBus eventBus,
                           ArchiveMetadataService metadataService,
                           JsonMetadataLoader.Factory metadataLoaderFactory,
                           ArchiveBackendFactory backendFactory, ArchiveBackendService backendService,
                           @Assisted ArchiveConfig config) {
        this.eventBus = eventBus;
        this.metadataService = metadataService;
        this.metadataLoaderFactory = metadataLoaderFactory;
        this.backendFactory = backendFactory;
        this.backendService = backendService;
        this.config = config;
        eventBus.register(this);
    }

    @Subscribe
    public void handleServerShutdown(Lifecycle lifecycle) {
        if (lifecycle == Lifecycle.HALTING) {
            LOG.warn("Server is shutting down, stopping current catalog rebuild process!");
            cancel();
        }
    }

    public void run() {
        try {
            // After cancellation this loop still creates each remaining backend and loads its
            // metadata, but doRun returns before handling any of its entries.
            for (ArchiveBackendConfig config : backendService.getAll()) {
                LOG.info("Rebuilding backend <{}>", config.title());
                doRun(backendFactory.create(config));
            }
        } finally {
            // Unregisters in finally so shutdown events stop reaching the job once run() ends,
            // even on an exception.
            eventBus.unregister(this);
        }
    }

    private void doRun(ArchiveBackend backend) {
        try {
            final JsonMetadataLoader jsonMetadataLoader = metadataLoaderFactory.create(config, backend);
            final Collection<IndexArchiveMetadata> metadataCollection = jsonMetadataLoader.loadAll();
            totalArchives.addAndGet(metadataCollection.size());
            // Logs the cumulative total across all backends so far, not just this backend's count.
            LOG.debug("Syncing {} archives' metadata from {} to database", totalArchives, backend.outputRootPath());
            for (IndexArchiveMetadata indexArchiveMetadata : metadataCollection) {
                try {
                    // Returning here still runs the finally block, so the archive where
                    // cancellation is noticed is counted as processed.
                    if (cancelRequested.get()) {
                        return;
                    }
                    currentArchive.set(indexArchiveMetadata.archiveId());
                    // The entry is tagged with the backend id, and the lookup uses the same id, so
                    // identical archive ids on different backends are kept apart.
                    final CatalogEntryDTO discEntry = DtoConverter.toDbDto(indexArchiveMetadata, backend.id());
                    final Optional<CatalogEntryDTO> optionalEntry = metadataService.findByBackendAndArchiveId(backend.id(), indexArchiveMetadata.archiveId());
                    if (optionalEntry.isPresent()) {
                        final CatalogEntryDTO catalogEntry = optionalEntry.get();
                        // withoutId() strips the database id so the comparison covers only the
                        // metadata fields.
                        if (!discEntry.equals(catalogEntry.withoutId())) {
                            LOG.warn("Archive metadata differs between existing catalog and archive on disk for archive {}", discEntry.archiveId());
                        }
                    } else {
                        try {
                            metadataService.save(discEntry);
                        } catch (Exception e) {
                            LOG.error("Unable to save new archive catalog entry!", e);
                        }
                    }
                } finally {
                    // Counted in finally so that skipped, mismatched and failed entries all
                    // advance progress.
                    processedArchives.incrementAndGet();
                }
            }
        } catch (IOException e) {
            LOG.error("Unable to read archive directory.", e);
        }
    }

    void cancel() {
        cancelRequested.set(true);
    }

    /**
     * Returns 0 before any archives are known. Otherwise, for example, 3 of 8 archives gives
     * floor(37.5) = 37.
     */
    int getProgress() {
        if (totalArchives.get() <= 0) {
            return 0;
        }
        return (int) Math.floor(((double) processedArchives.get() / totalArchives.get()) * 100.0);
    }

    public interface Factory {
        BuildCatalogJob create(ArchiveConfig config);
    }
}
