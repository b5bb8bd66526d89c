/*
 * Wires the archive plugin into Guice. It generates assisted-inject factories for backends, the
 * metadata loader, and the catalog and restore jobs. It adds ArchiveResource to the shared set of
 * plugin REST resources. It builds the ArchiveConfig that those classes receive from the String
 * bound under the name "archive_path".
 */
package org.zennoren.plugins.archive;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.Multibinder;

import javax.inject.Named;

import org.zennoren.plugins.archive.backends.ArchiveBackendFactory;
import org.zennoren.plugins.archive.config.ArchiveConfig;
import org.zennoren.plugins.archive.job.ArchiveRestoreJob;
import org.zennoren.plugins.archive.job.ArchiveRestoreSystemJob;
import org.zennoren.plugins.archive.job.BuildCatalogJob;
import org.zennoren.plugins.archive.job.BuildCatalogSystemJob;
import org.zennoren.plugins.archive.metadata.json.JsonMetadataLoader;
import org.zennoren.plugins.archive.rest.ArchiveResource;
import org.graylog2.plugin.rest.PluginRestResource;

public class ArchiveModule extends AbstractModule {
    @Override
    protected void configure() {
        // Each generated factory builds its product with the create() arguments filling the
        // @Assisted constructor parameters, and the injector supplying every other parameter.
        install(new FactoryModuleBuilder().build(ArchiveBackendFactory.class));
        install(new FactoryModuleBuilder().build(JsonMetadataLoader.Factory.class));
        install(new FactoryModuleBuilder().build(BuildCatalogJob.Factory.class));
        install(new FactoryModuleBuilder().build(BuildCatalogSystemJob.Factory.class));
        install(new FactoryModuleBuilder().build(ArchiveRestoreJob.Factory.class));
        install(new FactoryModuleBuilder().build(ArchiveRestoreSystemJob.Factory.class));
        // The Multibinder adds to a set that other modules can also contribute to, rather than
        // binding PluginRestResource outright.
        Multibinder.newSetBinder(binder(), PluginRestResource.class).addBinding().to(ArchiveResource.class);
    }

    /**
     * The method has no scope annotation, so each injection gets a new ArchiveConfig. Injector
     * creation fails unless some module binds a String named "archive_path".
     */
    @Provides
    ArchiveConfig archiveConfig(@Named("archive_path") String archivePath) {
        return new ArchiveConfig(archivePath);
    }
}
