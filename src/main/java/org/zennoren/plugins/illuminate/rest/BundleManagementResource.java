/*
 * Serves the REST endpoints under /bundles for uploading, deleting and listing Illuminate bundles,
 * enabling a bundle, switching its Spotlight packs on or off, and restarting processing. Every
 * endpoint needs authentication, and each method also names a required permission and an
 * Enterprise license subject in its annotations. Bundle work goes through BundleManagementService,
 * and restarts go through ProcessingConfigurationManager. The service's checked exceptions become
 * JAX-RS errors: a generic BundleOperationException gives 403, a missing bundle gives 404, and
 * deleting an enabled bundle gives 400. installBundle calls listSpotlightPacks after its change,
 * so the client gets back the updated pack state.
 */
package org.zennoren.plugins.illuminate.rest;

import com.codahale.metrics.annotation.Timed;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.InputStream;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.zennoren.plugins.illuminate.bundle.BundleEnabledException;
import org.zennoren.plugins.illuminate.bundle.BundleManagementService;
import org.zennoren.plugins.illuminate.bundle.BundleNotFoundException;
import org.zennoren.plugins.illuminate.bundle.BundleOperationException;
import org.zennoren.plugins.illuminate.bundle.dao.BundleRecord;
import org.zennoren.plugins.illuminate.bundle.dao.SpotlightPackRecord;
import org.zennoren.plugins.illuminate.processing.state.ProcessingConfigurationManager;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;
import org.graylog2.shared.utilities.StringUtils;

import static org.zennoren.plugins.illuminate.rest.BundleManagementRestPermissions.ILLUMINATE_BUNDLE_ENABLE;
import static org.zennoren.plugins.illuminate.rest.BundleManagementRestPermissions.ILLUMINATE_BUNDLE_INSTALL;
import static org.zennoren.plugins.illuminate.rest.BundleManagementRestPermissions.ILLUMINATE_BUNDLE_READ;
import static org.zennoren.plugins.illuminate.rest.BundleManagementRestPermissions.ILLUMINATE_BUNDLE_UPLOAD;

@Api(value = "Illuminate", description = "Illuminate")
@Path("/bundles")
@RequiresAuthentication
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class BundleManagementResource extends RestResource implements PluginRestResource {

    /**
     * Handles every bundle operation here: upload, delete, listing, lookup by version, enable, and
     * pack install or uninstall.
     */
    private final BundleManagementService bundleManagementService;
    /**
     * Used only by restartProcessing.
     */
    private final ProcessingConfigurationManager configurationManager;

    @Inject
    public BundleManagementResource(BundleManagementService bundleManagementService,
                                    ProcessingConfigurationManager configurationManager) {
        this.bundleManagementService = bundleManagementService;
        this.configurationManager = configurationManager;
    }

    @POST
    @Timed
    @ApiOperation("Upload Illuminate bundle")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/upload")
    @RequiresPermissions(ILLUMINATE_BUNDLE_UPLOAD)
    @AuditEvent(type = "illuminate_bundle_management:bundle:upload")
    @RequiresLicense(message = "Could not upload bundle. A valid Enterprise license was not found.",
                     subject = "/license/enterprise/illuminate")
    public String upload(@FormDataParam(value = "file") InputStream uploadedInputStream,
                         @FormDataParam(value = "file") FormDataContentDisposition fileDetail) {
        try {
            // The stream and the disposition come from the same "file" form part. The service gets
            // the file name the client supplied, and the response body is the uploaded bundle's
            // version as plain text.
            return bundleManagementService.upload(fileDetail.getFileName(), uploadedInputStream).version();
        } catch (BundleOperationException e) {
            // Any operation failure becomes 403, and the service's message is kept as the response
            // reason.
            throw new ForbiddenException(e.getMessage(), e);
        }
    }

    @DELETE
    @Timed
    @ApiOperation("Delete a disabled Illuminate bundle")
    @Path("/{version}")
    @ApiResponses({
            @ApiResponse(code = 400, message = "Enabled bundles cannot be deleted"),
            @ApiResponse(code = 403, message = "Illuminate bundle management from the UI is disabled while in Development Mode"),
            @ApiResponse(code = 404, message = "The specified bundle version does not exist"),
    })
    @RequiresPermissions(ILLUMINATE_BUNDLE_UPLOAD)
    @AuditEvent(type = "illuminate_bundle_management:bundle:delete")
    @RequiresLicense(message = "Could not delete bundle. A valid Enterprise license was not found.",
                     subject = "/license/enterprise/illuminate")
    public void delete(@ApiParam(name = "version", required = true)
                       @PathParam("version") String version) {
        try {
            // Each service failure maps to its own status, which matches the documented responses:
            // a missing version gives 404, an enabled bundle gives 400, and any other operation
            // failure gives 403.
            bundleManagementService.delete(version);
        } catch (BundleNotFoundException e) {
            throw new NotFoundException(e);
        } catch (BundleEnabledException e) {
            throw new BadRequestException(e);
        } catch (BundleOperationException e) {
            throw new ForbiddenException(e.getMessage(), e);
        }
    }

    @GET
    @Timed
    @ApiOperation("List all Illuminate bundles")
    @RequiresPermissions(ILLUMINATE_BUNDLE_READ)
    @RequiresLicense(message = "Could not list bundles. A valid Enterprise license was not found.",
                     subject = "/license/enterprise/illuminate")
    public List<BundleRecord> listBundles() {
        return bundleManagementService.listManagedBundles();
    }

    @GET
    @Timed
    @Path("/{version}/packs")
    @ApiOperation("List all bundle packs")
    @RequiresPermissions(ILLUMINATE_BUNDLE_READ)
    @RequiresLicense(message = "Could not read bundle. A valid Enterprise license was not found.",
            subject = "/license/enterprise/illuminate")
    public List<SpotlightPackRecord> listSpotlightPacks(@ApiParam(name = "version", required = true)
                                                        @PathParam("version") String version) {
        final Optional<BundleRecord> bundle = bundleManagementService.findBundleByVersion(version);
        // An empty lookup becomes a 404 whose message names the requested version. Otherwise the
        // bundle's pack records are returned as they are.
        return bundle.map(BundleRecord::packs)
                .orElseThrow(() -> new NotFoundException(StringUtils.f("No bundle with version '%s' found in the system!", version)));
    }

    @POST
    @Timed
    @Path("/{version}")
    @ApiOperation("Enable bundle")
    @RequiresPermissions(ILLUMINATE_BUNDLE_ENABLE)
    @AuditEvent(type = "illuminate_bundle_management:bundle:enable")
    @RequiresLicense(message = "Could not enable bundle. A valid Enterprise license was not found.",
                     subject = "/license/enterprise/illuminate")
    public void enableBundle(@ApiParam(name = "version", required = true)
                             @PathParam("version") String version,
                             EnableBundleRequest request,
                             @HeaderParam("Authorization") String authorizationToken) {
        try {
            // Only the path version and the caller's Authorization header reach the service, so
            // the parsed EnableBundleRequest body does not affect which call is made.
            bundleManagementService.enableBundle(version, authorizationToken);
        } catch (BundleOperationException e) {
            throw new ForbiddenException(e.getMessage(), e);
        }
    }

    @POST
    @Timed
    @Path("/{version}/packs")
    @ApiOperation("Enable Spotlight packs")
    @RequiresPermissions(ILLUMINATE_BUNDLE_INSTALL)
    @AuditEvent(type = "illuminate_bundle_management:bundle:install")
    @RequiresLicense(message = "Could not install bundle. A valid Enterprise license was not found.",
                     subject = "/license/enterprise/illuminate")
    public List<SpotlightPackRecord> installBundle(@ApiParam(name = "version", required = true)
                                                   @PathParam("version") String version,
                                                   InstallBundleRequest request,
                                                   @HeaderParam("Authorization") String authorizationToken) {
        try {
            // The single enabled flag picks the direction: true installs the listed pack ids, and
            // false uninstalls them. Both calls pass the same version, ids and Authorization
            // header.
            if (request.enabled) {
                bundleManagementService.installBundle(version, request.ids, authorizationToken);
            } else {
                bundleManagementService.uninstallBundle(version, request.ids, authorizationToken);
            }
            // The packs are read again after the change so the response reflects it. If the
            // version has no bundle, this call raises a 404 itself, which this catch block does
            // not handle.
            return listSpotlightPacks(version);
        } catch (BundleOperationException e) {
            throw new ForbiddenException(e.getMessage(), e);
        }
    }

    @POST
    @Timed
    @Path("/processing_restart")
    @ApiOperation("Reload and restart Illuminate processing on the current node.")
    @RequiresPermissions(ILLUMINATE_BUNDLE_INSTALL)
    @AuditEvent(type = "illuminate_bundle_management:processing:restart")
    @RequiresLicense(message = "Could not restart processing. A valid Enterprise license was not found.",
                     subject = "/license/enterprise/illuminate")
    public void restartProcessing() {
        // Acts only on the node that receives the request. Other nodes need their own call.
        configurationManager.restart();
    }
}
