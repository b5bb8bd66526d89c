/*
 * Defines the four permission strings that the bundle REST annotations check, and pairs each one
 * with a description as a Permission. permissions() reports all four. readerBasePermissions()
 * grants only the read permission, so a base reader can list bundles and packs but cannot upload,
 * delete, enable, install or restart.
 */
package org.zennoren.plugins.illuminate.rest;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.graylog2.plugin.security.Permission;
import org.graylog2.plugin.security.PluginPermissions;

/**
 * REST permissions for the Illuminate bundle management resources.
 */
public class BundleManagementRestPermissions implements PluginPermissions {
    public static final String ILLUMINATE_BUNDLE_UPLOAD = "illuminate_bundle_management:upload";
    public static final String ILLUMINATE_BUNDLE_READ = "illuminate_bundle_management:read";
    public static final String ILLUMINATE_BUNDLE_ENABLE = "illuminate_bundle_management:enable";
    public static final String ILLUMINATE_BUNDLE_INSTALL = "illuminate_bundle_management:install";

    private static final Permission ILLUMINATE_BUNDLE_UPLOAD_PERMISSION = Permission.create(ILLUMINATE_BUNDLE_UPLOAD, "Upload Illuminate bundle");
    private static final Permission ILLUMINATE_BUNDLE_READ_PERMISSION = Permission.create(ILLUMINATE_BUNDLE_READ, "Read available Illuminate bundles");
    private static final Permission ILLUMINATE_BUNDLE_ENABLE_PERMISSION = Permission.create(ILLUMINATE_BUNDLE_ENABLE, "Enable/Disable Illuminate bundle");
    private static final Permission ILLUMINATE_BUNDLE_INSTALL_PERMISSION = Permission.create(ILLUMINATE_BUNDLE_INSTALL, "Install Illuminate bundle");

    /**
     * Built once per instance and returned directly by permissions().
     */
    private final ImmutableSet<Permission> permissions = ImmutableSet.of(
            ILLUMINATE_BUNDLE_UPLOAD_PERMISSION,
            ILLUMINATE_BUNDLE_READ_PERMISSION,
            ILLUMINATE_BUNDLE_ENABLE_PERMISSION,
            ILLUMINATE_BUNDLE_INSTALL_PERMISSION);

    @Override
    public Set<Permission> permissions() {
        return permissions;
    }

    @Override
    public Set<Permission> readerBasePermissions() {
        // Only the read permission goes to readers. Upload, enable and install stay with roles
        // that get them separately.
        return ImmutableSet.of(ILLUMINATE_BUNDLE_READ_PERMISSION);
    }
}
