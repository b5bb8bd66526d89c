/*
 * Lists the archive backend configurations: just one, the filesystem backend rooted at the
 * configured archive path. ArchiveResource matches a request's backend id against this list.
 */
package org.zennoren.plugins.archive.backends;

import java.nio.file.Path;
import java.util.List;

import javax.inject.Inject;

import org.zennoren.plugins.archive.config.ArchiveConfig;

public class ArchiveBackendService {
    public static final String FILESYSTEM_BACKEND_ID = "filesystem";

    private final ArchiveConfig config;

    @Inject
    public ArchiveBackendService(ArchiveConfig config) {
        this.config = config;
    }

    /**
     * The configured backends: one filesystem backend on the archive path.
     */
    public List<ArchiveBackendConfig> getAll() {
        // Path.of parses the configured string on every call; a string that isn't a valid path
        // makes it throw InvalidPathException.
        return List.of(new ArchiveBackendConfig(FILESYSTEM_BACKEND_ID, "Filesystem", Path.of(config.archivePath())));
    }
}
