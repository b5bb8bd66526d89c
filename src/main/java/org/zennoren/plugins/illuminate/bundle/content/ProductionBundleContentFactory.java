/*
 * Builds a ProductionBundleContent for the given bundle ZIP bytes and passes along the two readers
 * it received by injection. Each call to create returns a new instance with its own memoized
 * caches, while all instances share the same readers.
 */
package org.zennoren.plugins.illuminate.bundle.content;

import javax.inject.Inject;

public class ProductionBundleContentFactory {

    private final BundleMetadataReader bundleMetadataReader;
    private final BundleProcessingContentReader bundleProcessingContentReader;

    @Inject
    public ProductionBundleContentFactory(BundleMetadataReader bundleMetadataReader,
                                          BundleProcessingContentReader bundleProcessingContentReader){
        this.bundleMetadataReader = bundleMetadataReader;
        this.bundleProcessingContentReader = bundleProcessingContentReader;
    }

    public ProductionBundleContent create(byte[] bundleZip) {
        return new ProductionBundleContent(bundleZip, this.bundleMetadataReader, this.bundleProcessingContentReader);
    }
}
