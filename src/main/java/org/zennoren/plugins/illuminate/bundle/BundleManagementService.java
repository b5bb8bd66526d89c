/*
 * Manages Illuminate bundles by version. upload parses the ZIP's metadata, rejects a version that
 * already exists, stores the ZIP in GridFS and saves a disabled record that points to it by file
 * id. enableBundle disables the active bundle before enabling the requested one. Pack install and
 * uninstall mark pack ids on a version's record. readActiveProcessingContent downloads the active
 * bundle's ZIP and parses it. Lookups by version go through getBundle, which throws
 * BundleNotFoundException for an unknown version.
 */
package org.zennoren.plugins.illuminate.bundle;

import com.mongodb.client.MongoDatabase;
import com.mongodb.client.gridfs.GridFSBucket;
import com.mongodb.client.gridfs.GridFSBuckets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.bson.types.ObjectId;
import org.zennoren.plugins.illuminate.bundle.content.BundleContentException;
import org.zennoren.plugins.illuminate.bundle.content.BundleMetadata;
import org.zennoren.plugins.illuminate.bundle.content.BundleProcessingContent;
import org.zennoren.plugins.illuminate.bundle.content.ProductionBundleContentFactory;
import org.zennoren.plugins.illuminate.bundle.dao.BundleDao;
import org.zennoren.plugins.illuminate.bundle.dao.BundleRecord;
import org.zennoren.plugins.illuminate.bundle.dao.SpotlightPackRecord;

import static org.graylog2.shared.utilities.StringUtils.f;

/**
 * Manages bundles by version: each bundle's ZIP is stored in GridFS and its record in the bundle
 * DAO. At most one bundle is enabled.
 */
public class BundleManagementService {
    /**
     * By the GridFS convention, the bucket's data lives in the collections
     * illuminate_bundle_files.files and illuminate_bundle_files.chunks.
     */
    public static final String BUNDLE_FILES_BUCKET = "illuminate_bundle_files";

    private final BundleDao bundleDao;
    private final ProductionBundleContentFactory contentFactory;
    private final GridFSBucket bundleFiles;

    @Inject
    public BundleManagementService(BundleDao bundleDao, ProductionBundleContentFactory contentFactory, MongoDatabase database) {
        this.bundleDao = bundleDao;
        this.contentFactory = contentFactory;
        this.bundleFiles = GridFSBuckets.create(database, BUNDLE_FILES_BUCKET);
    }

    /**
     * Stores a new version as a disabled bundle with all its packs disabled.
     */
    public BundleRecord upload(String fileName, InputStream inputStream) {
        // The whole ZIP is held in memory, because it is both parsed here and uploaded afterwards
        // from the same bytes.
        final byte[] bundleZip;
        final BundleMetadata metadata;
        try {
            bundleZip = inputStream.readAllBytes();
            // Parsing happens before anything is stored, so a file that isn't a readable bundle
            // leaves no trace in GridFS or the DAO.
            metadata = contentFactory.create(bundleZip).readMetadata();
        } catch (IOException | BundleContentException e) {
            // Read and content errors both surface as one unchecked BundleOperationException
            // naming the file and keeping the cause.
            throw new BundleOperationException(f("Could not read bundle file '%s': %s", fileName, e.getMessage()), e);
        }
        // Versions are unique: a second upload of, say, version "1.2.0" is refused before its file
        // is stored.
        if (bundleDao.countBundlesByVersion(metadata.version()) > 0) {
            throw new BundleOperationException(f("A bundle with version '%s' already exists!", metadata.version()));
        }
        // The file is stored first because the record needs its generated id. The record keeps
        // that id as a hex string, and delete and download parse it back.
        final ObjectId fileId = bundleFiles.uploadFromStream(fileName, new ByteArrayInputStream(bundleZip));
        // Each upload gets a fresh database id and a random UUID bundle id. The DAO's update
        // methods address the bundle by that UUID, not by its version.
        return bundleDao.save(BundleRecord.builder()
                .id(new ObjectId())
                .bundleId(UUID.randomUUID().toString())
                .title(metadata.title())
                .description(metadata.description())
                .version(metadata.version())
                .fileId(fileId.toHexString())
                .enabled(false)
                .packs(metadata.packs().stream()
                        .map(pack -> SpotlightPackRecord.builder()
                                .packId(pack.packId())
                                .title(pack.title())
                                .description(pack.description())
                                .isCore(pack.isCore())
                                .enabled(false)
                                .requiredIndices(pack.requiredIndices())
                                .build())
                        .collect(Collectors.toList()))
                .build());
    }

    /**
     * getBundle throws for an unknown version. An enabled bundle is refused, and the caller must
     * enable another version first.
     */
    public void delete(String version) {
        final BundleRecord bundle = getBundle(version);
        if (bundle.enabled()) {
            throw new BundleEnabledException(f("Bundle version '%s' is enabled and cannot be deleted!", version));
        }
        // The record goes first, then its GridFS file by the id parsed from the stored hex string.
        bundleDao.delete(bundle.bundleId());
        bundleFiles.delete(new ObjectId(bundle.fileId()));
    }

    public List<BundleRecord> listManagedBundles() {
        return bundleDao.readAll();
    }

    public Optional<BundleRecord> findBundleByVersion(String version) {
        return bundleDao.readOneByVersion(version);
    }

    /**
     * The lookup runs before anything changes, so an unknown version leaves the active bundle
     * enabled. Enabling the version that is already active disables it and then enables it again.
     */
    public void enableBundle(String version, String authorizationToken) {
        final BundleRecord bundle = getBundle(version);
        bundleDao.disableActiveBundle();
        bundleDao.enableBundle(bundle.bundleId());
    }

    /**
     * Marks the given pack ids as enabled on the bundle with this version, found through
     * getBundle.
     */
    public void installBundle(String version, Set<String> packIds, String authorizationToken) {
        bundleDao.markPacksAsEnabled(getBundle(version).bundleId(), packIds);
    }

    /**
     * The reverse of installBundle: marks the given pack ids on the found bundle as disabled.
     */
    public void uninstallBundle(String version, Set<String> packIds, String authorizationToken) {
        bundleDao.markPacksAsDisabled(getBundle(version).bundleId(), packIds);
    }

    /**
     * Empty when no bundle is active. Otherwise the active bundle's ZIP is downloaded into memory
     * and parsed into its processing content.
     */
    public Optional<BundleProcessingContent> readActiveProcessingContent() {
        return bundleDao.getActiveBundle().map(bundle -> {
            final ByteArrayOutputStream bundleZip = new ByteArrayOutputStream();
            bundleFiles.downloadToStream(new ObjectId(bundle.fileId()), bundleZip);
            return contentFactory.create(bundleZip.toByteArray()).readProcessingContent();
        });
    }

    /**
     * Shared by delete, enable, install and uninstall, so each of them fails with
     * BundleNotFoundException for an unknown version.
     */
    private BundleRecord getBundle(String version) {
        return findBundleByVersion(version)
                .orElseThrow(() -> new BundleNotFoundException(f("No bundle with version '%s' found in the system!", version)));
    }
}
