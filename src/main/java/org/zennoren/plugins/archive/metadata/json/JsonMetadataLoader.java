/*
 * Reads the archive-metadata.json of each archive folder directly under a backend's output root
 * and deserializes each one into IndexArchiveMetadata. The Factory lets callers supply both the
 * config and the backend. loadAll returns the results in path order, and any unreadable file fails
 * the whole load.
 */
package org.zennoren.plugins.archive.metadata.json;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.zennoren.plugins.archive.backends.ArchiveBackend;
import org.zennoren.plugins.archive.config.ArchiveConfig;
import org.zennoren.plugins.archive.metadata.IndexArchiveMetadata;

/**
 * Reads the archive-metadata.json of every archive folder under a backend's output root.
 */
public class JsonMetadataLoader {
    /**
     * Default ObjectMapper settings apply, so a metadata file with a property the record doesn't
     * declare fails with an IOException.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final ArchiveBackend backend;

    @Inject
    public JsonMetadataLoader(@Assisted ArchiveConfig config, @Assisted ArchiveBackend backend) {
        this.backend = backend;
    }

    /**
     * A root that can't be listed, a missing one included, or a metadata file that can't be read
     * is an IOException.
     */
    public Collection<IndexArchiveMetadata> loadAll() throws IOException {
        final List<Path> metadataFiles;
        // Files.list keeps a directory handle open until the stream is closed, hence the
        // try-with-resources; it lists only direct children, not nested folders.
        try (Stream<Path> archives = Files.list(backend.outputRootPath())) {
            // A plain file under the root resolves to a path that isn't a regular file, so the
            // filter drops it along with folders lacking metadata. Sorting gives a stable order,
            // e.g. root/a/archive-metadata.json before root/b/archive-metadata.json.
            metadataFiles = archives.map(archive -> archive.resolve(ArchiveBackend.METADATA_FILE))
                    .filter(Files::isRegularFile)
                    .sorted()
                    .collect(Collectors.toList());
        }
        final List<IndexArchiveMetadata> metadata = new ArrayList<>();
        for (Path metadataFile : metadataFiles) {
            // The first file that fails to parse throws out of the loop, so nothing already read
            // is returned.
            metadata.add(OBJECT_MAPPER.readValue(metadataFile.toFile(), IndexArchiveMetadata.class));
        }
        return metadata;
    }

    public interface Factory {
        JsonMetadataLoader create(ArchiveConfig config, ArchiveBackend backend);
    }
}
