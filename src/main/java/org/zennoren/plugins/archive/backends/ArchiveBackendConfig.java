/*
 * An archive backend's id and title, plus the output root under which its archive folders sit.
 */
package org.zennoren.plugins.archive.backends;

import java.nio.file.Path;

public record ArchiveBackendConfig(String id, String title, Path outputPath) {
}
