package org.zennoren.plugins.illuminate.bundle.content;

import java.util.Set;

/**
 * The parts of a bundle: its metadata, processing rules, CSV lookup tables, and index templates
 * and updates by search-engine version.
 */
public interface BundleContent {
    BundleMetadata readMetadata() throws BundleContentException;

    BundleProcessingContent readProcessingContent() throws BundleContentException;

    Set<BundleFile> readCSVLookupTableFiles();

    BundleFile readIndexTemplate(int elasticSearchVersion, String fileName) throws BundleContentException;

    BundleFile readIndexUpdate(int elasticSearchVersion, String fileName) throws BundleContentException;

    boolean indexTemplateFileExists(int elasticSearchVersion, String fileName);

    boolean indexUpdateFileExists(int elasticSearchVersion, String fileName);

    boolean csvLookupTableFileExists(String filePath);
}
