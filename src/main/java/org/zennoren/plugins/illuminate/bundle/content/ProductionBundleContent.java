/*
 * Serves the contents of a bundle ZIP held in memory as a byte array. Metadata and processing
 * content are parsed from fixed top-level entries by the injected readers. CSV lookup tables are
 * extracted by file suffix, and Elasticsearch files are read from folders named by version. Every
 * lookup reopens the byte array as a fresh ZipInputStream and scans the entries in order, so calls
 * share no stream state. Metadata and processing content are memoized after their first successful
 * parse. Missing entries and read failures become BundleContentException, except in the existence
 * checks, which return false, and in CSV extraction, which logs the error and returns what it had
 * collected.
 */
package org.zennoren.plugins.illuminate.bundle.content;

import com.google.common.base.Suppliers;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.graylog2.shared.utilities.StringUtils.f;

public class ProductionBundleContent implements BundleContent {

    private static final Logger LOG = LoggerFactory.getLogger(ProductionBundleContent.class);

    private final String PROCESSING_CONTENT_FILE = "processing-content.toml";

    private final byte[] bundleZip;
    private final BundleMetadataReader bundleMetadataReader;
    private final BundleProcessingContentReader bundleProcessingContentReader;

    /**
     * Suppliers.memoize runs the read on the first get() and returns the same object afterwards.
     * If the read throws, nothing is cached and the next call reads again. The method references
     * capture this, but they run only on a later get(), after the constructor has set the byte
     * array and the readers.
     */
    private Supplier<BundleMetadata> cachedBundleMetadata = Suppliers.memoize(this::readMetadataFromSource);
    private Supplier<BundleProcessingContent> cachedBundleProcessingContent = Suppliers.memoize(this::readProcessingContentFromSource);

    public ProductionBundleContent(byte[] bundleZip, BundleMetadataReader bundleMetadataReader, BundleProcessingContentReader bundleProcessingContentReader) {
        this.bundleZip = bundleZip;
        this.bundleMetadataReader = bundleMetadataReader;
        this.bundleProcessingContentReader = bundleProcessingContentReader;
    }

    @Override
    public BundleMetadata readMetadata() throws BundleContentException {
        return this.cachedBundleMetadata.get();
    }

    /**
     * Catching Exception also wraps the missing-entry BundleContentException from findAndRead, so
     * callers see the metadata message with the original exception as its cause.
     */
    private BundleMetadata readMetadataFromSource() {
        try {
            return findAndRead(bundleZip, "bundle.toml", bundleMetadataReader::parse);
        } catch (Exception e) {
            throw new BundleContentException(f("Failed to read bundle metadata '%s' file", "bundle.toml"), e);
        }
    }

    /**
     * Walks the entries in stored order and hands fileReader the stream positioned at the first
     * entry whose name equals targetFileName exactly; later duplicates are never reached. The
     * reader must consume what it needs before it returns, because try-with-resources closes the
     * stream as soon as apply returns.
     */
    private <R> R findAndRead(byte[] sourceZipFile, String targetFileName, Function<InputStream, R> fileReader) throws IOException {

        ZipEntry entry;
        try (ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(sourceZipFile))) {

            while ((entry = zipInputStream.getNextEntry()) != null) {
                if (entry.getName().contentEquals(targetFileName)) {
                    return fileReader.apply(zipInputStream);
                }
            }
        }
        // Reached only when the scan ends with no entry of that name.
        throw new BundleContentException(f("No entry '%s' found in the bundle ZIP file!", targetFileName));
    }

    @Override
    public BundleProcessingContent readProcessingContent() throws BundleContentException {
        return this.cachedBundleProcessingContent.get();
    }

    private BundleProcessingContent readProcessingContentFromSource() {
        try {
            // Only IOException is wrapped here, so a missing entry propagates as findAndRead's own
            // BundleContentException.
            return findAndRead(bundleZip, PROCESSING_CONTENT_FILE, bundleProcessingContentReader::parse);
        } catch (IOException e) {
            throw new BundleContentException(f("Failed to read bundle processing content '%s' file", PROCESSING_CONTENT_FILE), e);
        }
    }

    @Override
    public Set<BundleFile> readCSVLookupTableFiles() {
        // Reads every matching entry fully into memory and keeps its full path inside the ZIP as
        // the file name.
        Set<BundleFile> csvFiles = new HashSet<>();

        try (ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(bundleZip))) {
            ZipEntry entry;

            while ((entry = zipInputStream.getNextEntry()) != null) {
                // The suffix test is case-sensitive and matches entries in any folder, so
                // lookups/a.csv qualifies but A.CSV does not.
                if (entry.getName().endsWith(".csv")) {
                    LOG.debug("Extracting contents of file [{}].", entry.getName());
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    // Copies only the current entry, because ZipInputStream reports end of data at
                    // the entry boundary; the next getNextEntry call then continues the scan.
                    ByteStreams.copy(zipInputStream, os);
                    final byte[] bytes = os.toByteArray();

                    final BundleFile file = BundleFile.builder()
                            .fileName(entry.getName())
                            .data(bytes)
                            .build();
                    csvFiles.add(file);
                    LOG.debug("File [{}] extracted successfully.", entry.getName());
                }
            }
        } catch (Exception e) {
            // A failure stops the scan, so the set returned below holds only the files extracted
            // before it, and callers cannot tell a partial set from a complete one.
            LOG.error("Failed to extract CSV files from Illuminate bundle.", e);
        }

        return csvFiles;
    }

    @Override
    public BundleFile readIndexTemplate(int elasticSearchVersion, String fileName) throws BundleContentException {
        return readElasticsearchFile(elasticSearchVersion, fileName);
    }

    /**
     * Loads a whole file from the versioned Elasticsearch folder. Any failure, including a missing
     * entry, surfaces as BundleContentException.
     */
    private BundleFile readElasticsearchFile(int elasticSearchVersion, String fileName) {
        String filePath = elasticsearchFilePath(elasticSearchVersion, fileName);
        try {
            return findAndRead(bundleZip, filePath, (fileStream) -> {
                byte[] bundleFileContent;
                try {
                    bundleFileContent = IOUtils.toByteArray(fileStream);
                } catch (IOException ex) {
                    throw new BundleContentException(f("Failed to load production %s file", filePath), ex);
                }

                // The returned name is the bare fileName, not the folder path that was used to
                // find the entry.
                return BundleFile.builder()
                        .fileName(fileName)
                        .data(bundleFileContent)
                        .build();

            });
        } catch (IOException e) {
            throw new BundleContentException(f("Failed to load production %s file", filePath), e);
        }
    }

    private String elasticsearchFilePath(int elasticSearchVersion, String fileName) {
        // For version 7 and fileName template.json this yields elasticsearch/v7/template.json.
        return f("elasticsearch/v%s/%s", elasticSearchVersion, fileName);
    }

    @Override
    public BundleFile readIndexUpdate(int elasticSearchVersion, String fileName) throws BundleContentException {
        return readElasticsearchFile(elasticSearchVersion, fileName);
    }

    @Override
    public boolean indexTemplateFileExists(int elasticSearchVersion, String fileName) {
        return elasticsearchFileExists(elasticSearchVersion, fileName);
    }

    private boolean elasticsearchFileExists(int elasticSearchVersion, String fileName) {
        return fileExists(elasticsearchFilePath(elasticSearchVersion, fileName));
    }

    /**
     * An entry counts as present only when its stream reports bytes available. A missing entry or a
     * read error while checking yields false.
     */
    private boolean fileExists(String filePath) {
        try {
            // ZipInputStream.available() returns 1 until a read reaches the end of the current
            // entry. Nothing has been read here, so any entry found by name yields true.
            return findAndRead(bundleZip, filePath, (fileStream) -> {
                try {
                    return fileStream.available() > 0;
                } catch (IOException ex) {
                    return false;
                }
            });
        } catch (IOException | BundleContentException e) {
            // A missing entry arrives here as BundleContentException from findAndRead and becomes
            // false.
            return false;
        }
    }

    @Override
    public boolean indexUpdateFileExists(int elasticSearchVersion, String fileName) {
        return elasticsearchFileExists(elasticSearchVersion, fileName);
    }

    @Override
    public boolean csvLookupTableFileExists(String filePath) {
        // Unlike the Elasticsearch checks, the path is used as given, with no folder prefix.
        return fileExists(filePath);
    }
}
