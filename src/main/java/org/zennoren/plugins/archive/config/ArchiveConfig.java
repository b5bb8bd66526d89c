package org.zennoren.plugins.archive.config;

/**
 * The archive settings: archivePath is the output root of the filesystem backend.
 */
public record ArchiveConfig(String archivePath) {
}
