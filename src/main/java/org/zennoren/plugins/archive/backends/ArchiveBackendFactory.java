/*
 * Guice generates this factory's implementation in ArchiveModule; create passes the config to
 * ArchiveBackend's @Assisted parameter.
 */
package org.zennoren.plugins.archive.backends;

public interface ArchiveBackendFactory {
    ArchiveBackend create(ArchiveBackendConfig config);
}
