/*
 * Parses a TOML stream into bundle metadata with one shared mapper, turning any IOException into
 * an unchecked BundleContentException that keeps the cause.
 */
package org.zennoren.plugins.illuminate.bundle.content;

import com.fasterxml.jackson.dataformat.toml.TomlMapper;

import java.io.IOException;
import java.io.InputStream;

public class BundleMetadataReader {
    private static final TomlMapper TOML_MAPPER = new TomlMapper();

    public BundleMetadata parse(InputStream inputStream) {
        try {
            return TOML_MAPPER.readValue(inputStream, BundleMetadata.class);
        } catch (IOException e) {
            throw new BundleContentException("Failed to parse bundle metadata", e);
        }
    }
}
