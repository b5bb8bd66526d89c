/*
 * Tests catalog rebuild, restore jobs, stream exclusion and restore progress against a host
 * injector whose archive_path points at a JUnit temp directory. writeArchive lays out an archive
 * directory with a metadata JSON file and a JSONL documents file, catalogue stores a matching
 * catalog entry, and awaitJobs waits until system jobs finish. Each test must reach injector()
 * before it reads the injector field, either directly or through catalogue.
 */
package org.zennoren.plugins.archive;

import com.google.inject.Injector;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import javax.ws.rs.NotFoundException;

import org.graylog2.audit.AuditEventSender;
import org.graylog2.indexer.indices.Indices;
import org.graylog2.indexer.ranges.CreateNewSingleIndexRangeJob;
import org.graylog2.standin.Host;
import org.graylog2.streams.StreamService;
import org.graylog2.system.jobs.SystemJobManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.archive.backends.ArchiveBackendService;
import org.zennoren.plugins.archive.backends.ArchiveBackendFactory;
import org.zennoren.plugins.archive.job.ArchiveRestoreJob;
import org.zennoren.plugins.archive.job.ArchiveRestoreSystemJob;
import org.zennoren.plugins.archive.job.IncludedStreamsBuilder;
import org.zennoren.plugins.archive.metadata.IndexArchiveMetadata;
import org.zennoren.plugins.archive.metadata.db.ArchiveMetadataService;
import org.zennoren.plugins.archive.metadata.db.dto.CatalogEntryDTO;
import org.zennoren.plugins.archive.metadata.db.dto.DtoConverter;
import org.zennoren.plugins.archive.rest.ArchiveResource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ArchiveTest {
    /**
     * Catalog entries are keyed by backend id and archive id, so every write and lookup here uses
     * the filesystem backend.
     */
    private static final String BACKEND = ArchiveBackendService.FILESYSTEM_BACKEND_ID;

    @TempDir
    Path archives;

    private Injector injector;

    /**
     * Builds a new injector from host settings with archive_path set to the temp directory, and
     * stores it in the field that the later lines of each test read.
     */
    private Injector injector() throws IOException {
        final Properties settings = Host.settings(null);
        settings.setProperty("archive_path", archives.toString());
        injector = Host.createInjector(settings);
        return injector;
    }

    @Test
    void catalogRebuildSavesNewEntriesAndLeavesDifferingOnes() throws Exception {
        writeArchive("a1", "logs_1", 2, "{\"message\":\"one\"}\n{\"message\":\"two\"}\n");
        writeArchive("a2", "logs_2", 1, "{\"message\":\"three\"}\n");
        final ArchiveMetadataService catalog = injector().getInstance(ArchiveMetadataService.class);
        catalog.save(DtoConverter.toDbDto(new IndexArchiveMetadata("a2", "logs_2", 7), BACKEND));

        injector.getInstance(ArchiveResource.class).rebuildCatalog();
        awaitJobs();

        assertEquals(new IndexArchiveMetadata("a1", "logs_1", 2), catalog.findByBackendAndArchiveId(BACKEND, "a1").map(DtoConverter::toMetadata).orElseThrow());
        assertEquals(7, catalog.findByBackendAndArchiveId(BACKEND, "a2").orElseThrow().documentCount());
    }

    @Test
    void restoreCreatesReadOnlyIndexWithAllDocuments() throws Exception {
        writeArchive("a1", "logs_1", 2, "{\"message\":\"one\"}\n{\"message\":\"two\"}\n");
        catalogue("a1", "logs_1", 2);

        injector.getInstance(ArchiveResource.class).restore(BACKEND, "a1");
        awaitJobs();

        final Indices indices = injector.getInstance(Indices.class);
        assertEquals(2, indices.numberOfMessages("restored-archive_logs_1"));
        assertTrue(indices.isReadOnly("restored-archive_logs_1"));
        assertTrue(injector.getInstance(SystemJobManager.class).getSubmittedJobs().stream()
                .anyMatch(job -> job instanceof CreateNewSingleIndexRangeJob rangeJob && rangeJob.getIndexName().equals("restored-archive_logs_1")));
        assertEquals(List.of("success archive:es_index:create", "success archive:archive:restore"), injector.getInstance(AuditEventSender.class).getSentEvents());
    }

    @Test
    void includedStreamsAreTheStoredOnesLessTheExcluded() throws Exception {
        final StreamService streamService = injector().getInstance(StreamService.class);
        streamService.save(() -> "s1");
        streamService.save(() -> "s2");
        final IncludedStreamsBuilder builder = injector.getInstance(IncludedStreamsBuilder.class);

        assertEquals(Optional.empty(), builder.fromExcludedStreams(Set.of()));
        assertEquals(Optional.of(Set.of("s1")), builder.fromExcludedStreams(Set.of("s2", "unknown")));
    }

    @Test
    void secondRestoreOfAnArchiveLeavesTheIndexUntouched() throws Exception {
        writeArchive("a1", "logs_1", 1, "{\"message\":\"one\"}\n");
        catalogue("a1", "logs_1", 1);
        final ArchiveResource resource = injector.getInstance(ArchiveResource.class);
        resource.restore(BACKEND, "a1");
        awaitJobs();
        // copyOf takes a snapshot, so the later comparison is against the events as they stood
        // after the first restore.
        final List<String> events = List.copyOf(injector.getInstance(AuditEventSender.class).getSentEvents());

        resource.restore(BACKEND, "a1");
        awaitJobs();

        assertEquals(1, injector.getInstance(Indices.class).numberOfMessages("restored-archive_logs_1"));
        assertEquals(events, injector.getInstance(AuditEventSender.class).getSentEvents());
    }

    @Test
    void unreadableDocumentsEndInFailureAuditWithWritableIndex() throws Exception {
        writeArchive("a1", "logs_1", 2, "{\"message\":\"one\"}\nnot json\n");
        catalogue("a1", "logs_1", 2);

        injector.getInstance(ArchiveResource.class).restore(BACKEND, "a1");
        awaitJobs();

        assertFalse(injector.getInstance(Indices.class).isReadOnly("restored-archive_logs_1"));
        assertEquals(List.of("success archive:es_index:create", "failure archive:archive_restore_job:stop"), injector.getInstance(AuditEventSender.class).getSentEvents());
        assertFalse(injector.getInstance(SystemJobManager.class).getSubmittedJobs().stream().anyMatch(job -> job instanceof CreateNewSingleIndexRangeJob));
    }

    @Test
    void unknownBackendOrArchiveIsNotFound() throws Exception {
        final ArchiveResource resource = injector().getInstance(ArchiveResource.class);

        assertThrows(NotFoundException.class, () -> resource.restore("unknown", "a1"));
        assertThrows(NotFoundException.class, () -> resource.restore(BACKEND, "a1"));
    }

    @Test
    void restoreProgressIsFlooredAndZeroWithoutTotal() throws Exception {
        writeArchive("a1", "logs_1", 3, "{\"message\":\"one\"}\n{\"message\":\"two\"}\n");
        final ArchiveRestoreJob job = injector().getInstance(ArchiveRestoreJob.Factory.class)
                .create(injector.getInstance(ArchiveBackendService.class).getAll().get(0));
        final ArchiveRestoreSystemJob systemJob = injector.getInstance(ArchiveRestoreSystemJob.Factory.class)
                .create(new IndexArchiveMetadata("a1", "logs_1", 3), job);
        assertEquals(0, systemJob.getProgress());

        // Called directly on the system job rather than submitted to the job manager, so awaitJobs
        // is not needed.
        systemJob.execute();

        assertEquals(66, systemJob.getProgress());
    }

    /**
     * Builds the metadata JSON by string concatenation, so ids and names must not contain quotes.
     * The count is written as given, so it may differ from the number of document lines, as the
     * progress test relies on.
     */
    private void writeArchive(String archiveId, String indexName, long documentCount, String documents) throws IOException {
        final Path archive = Files.createDirectories(archives.resolve(archiveId));
        Files.writeString(archive.resolve("archive-metadata.json"),
                "{\"archive_id\":\"" + archiveId + "\",\"index_name\":\"" + indexName + "\",\"document_count\":" + documentCount + "}");
        Files.writeString(archive.resolve("documents.jsonl"), documents);
    }

    /**
     * Builds a new injector before saving, so a test that calls this needs no separate injector()
     * call, and a second call would replace the injector.
     */
    private void catalogue(String archiveId, String indexName, long documentCount) throws IOException {
        injector().getInstance(ArchiveMetadataService.class)
                .save(DtoConverter.toDbDto(new IndexArchiveMetadata(archiveId, indexName, documentCount), BACKEND));
    }

    /**
     * Polls every 10 ms for at most 1000 rounds, about 10 seconds, then fails if any job is still
     * running.
     */
    private void awaitJobs() throws InterruptedException {
        final SystemJobManager systemJobManager = injector.getInstance(SystemJobManager.class);
        for (int i = 0; i < 1000 && !systemJobManager.getRunningJobs().isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertTrue(systemJobManager.getRunningJobs().isEmpty());
    }
}
