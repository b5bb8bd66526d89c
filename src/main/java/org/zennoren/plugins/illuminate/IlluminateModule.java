/*
 * Registers the Illuminate bundle pieces with Guice. BundleDao resolves to its MongoDB
 * implementation. The bundle management and simulator REST resources join the plugin resource set,
 * and their permissions join the plugin permission set. RequiresLicenseFeature joins the JAX-RS
 * dynamic features.
 */
package org.zennoren.plugins.illuminate;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

import javax.ws.rs.container.DynamicFeature;

import org.zennoren.plugins.illuminate.bundle.dao.BundleDao;
import org.zennoren.plugins.illuminate.bundle.dao.MongoBundleDao;
import org.zennoren.plugins.illuminate.rest.BundleManagementResource;
import org.zennoren.plugins.illuminate.rest.BundleManagementRestPermissions;
import org.zennoren.plugins.illuminate.rest.IlluminateSimulatorResource;
import org.zennoren.plugins.license.api.RequiresLicenseFeature;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.plugin.security.PluginPermissions;

public class IlluminateModule extends AbstractModule {
    @Override
    protected void configure() {
        // Every class that injects BundleDao, BundleManagementService included, gets
        // MongoBundleDao.
        bind(BundleDao.class).to(MongoBundleDao.class);

        final Multibinder<PluginRestResource> resources = Multibinder.newSetBinder(binder(), PluginRestResource.class);
        resources.addBinding().to(BundleManagementResource.class);
        resources.addBinding().to(IlluminateSimulatorResource.class);
        // The permission class goes into a set, alongside permissions contributed by other
        // plugins.
        Multibinder.newSetBinder(binder(), PluginPermissions.class).addBinding().to(BundleManagementRestPermissions.class);
        // JAX-RS consults each DynamicFeature per resource method while deploying resources.
        Multibinder.newSetBinder(binder(), DynamicFeature.class).addBinding().to(RequiresLicenseFeature.class);
    }
}
