package org.zennoren.plugins.archive.backends;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.assistedinject.Assisted;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.inject.Inject;

import org.zennoren.plugins.archive.exceptions.ArchivingException;
import org.zennoren.plugins.archive.job.ArchivingProgressMonitor;
import org.zennoren.plugins.archive.metadata.IndexArchiveMetadata;
import org.graylog2.indexer.IndexSet;
import org.graylog2.indexer.indices.Indices;

/**
 * A filesystem backend. Each archive is a folder under the output root, named by its archive id,
 * that holds archive-metadata.json and documents.jsonl, one document per line.
 */
public class ArchiveBackend {
    public static final String METADATA_FILE = "archive-metadata.json";
    public static final String DOCUMENTS_FILE = "documents.jsonl";

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private static final TypeReference<Map<String, Object>> DOCUMENT_TYPE = new TypeReference<>() {};

    private final Indices indices;
    private final ArchiveBackendConfig config;

    @Inject
    public ArchiveBackend(Indices indices, @Assisted ArchiveBackendConfig config) {
        this.indices = indices;
        this.config = config;
    }

    public String id() {
        return config.id();
    }

    public Path outputRootPath() {
        return config.outputPath();
    }

    /**
     * Writes each archived document into the index set's write index and counts it on the
     * monitor, until the monitor is cancelled.
     */
    public void restoreArchive(IndexArchiveMetadata metadata, IndexSet indexSet, ArchivingProgressMonitor monitor) throws ArchivingException {
        final Path documents = outputRootPath().resolve(metadata.archiveId()).resolve(DOCUMENTS_FILE);
        try (BufferedReader reader = Files.newBufferedReader(documents)) {
            String line;
            while (!monitor.isCancelled() && (line = reader.readLine()) != null) {
                indices.indexDocument(indexSet.getActiveWriteIndex(), OBJECT_MAPPER.readValue(line, DOCUMENT_TYPE));
                monitor.documentProcessed();
            }
        } catch (IOException e) {
            throw new ArchivingException("Unable to read documents of archive " + metadata.archiveId(), e);
        }
    }
}
