/*
 * REST endpoints under /archives that start archive work as system jobs and answer with
 * {"system_job_id": id}. Rebuilding the catalog builds a BuildCatalogJob from the config. A
 * restore first resolves the backend by id and the archive's catalog entry, then pairs the restore
 * job with that metadata. Both go through submit, which maps a job concurrency refusal to HTTP
 * 409.
 */
package org.zennoren.plugins.archive.rest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.ClientErrorException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.zennoren.plugins.archive.backends.ArchiveBackendConfig;
import org.zennoren.plugins.archive.backends.ArchiveBackendService;
import org.zennoren.plugins.archive.config.ArchiveConfig;
import org.zennoren.plugins.archive.job.ArchiveRestoreJob;
import org.zennoren.plugins.archive.job.ArchiveRestoreSystemJob;
import org.zennoren.plugins.archive.job.BuildCatalogJob;
import org.zennoren.plugins.archive.job.BuildCatalogSystemJob;
import org.zennoren.plugins.archive.metadata.IndexArchiveMetadata;
import org.zennoren.plugins.archive.metadata.db.ArchiveMetadataService;
import org.zennoren.plugins.archive.metadata.db.dto.DtoConverter;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;
import org.graylog2.system.jobs.SystemJob;
import org.graylog2.system.jobs.SystemJobConcurrencyException;
import org.graylog2.system.jobs.SystemJobManager;

import static org.graylog2.shared.utilities.StringUtils.f;

/**
 * Submits the catalog rebuild and the restore of an archive as system jobs, answering with the
 * system job id.
 */
@Api(value = "Archives", description = "Archive catalog and restore")
@Path("/archives")
@Produces(MediaType.APPLICATION_JSON)
public class ArchiveResource extends RestResource implements PluginRestResource {
    private final SystemJobManager systemJobManager;
    private final ArchiveConfig config;
    private final ArchiveBackendService backendService;
    private final ArchiveMetadataService metadataService;
    private final BuildCatalogJob.Factory buildCatalogJobFactory;
    private final BuildCatalogSystemJob.Factory buildCatalogSystemJobFactory;
    private final ArchiveRestoreJob.Factory restoreJobFactory;
    private final ArchiveRestoreSystemJob.Factory restoreSystemJobFactory;

    @Inject
    public ArchiveResource(SystemJobManager systemJobManager,
                           ArchiveConfig config,
                           ArchiveBackendService backendService,
                           ArchiveMetadataService metadataService,
                           BuildCatalogJob.Factory buildCatalogJobFactory,
                           BuildCatalogSystemJob.Factory buildCatalogSystemJobFactory,
                           ArchiveRestoreJob.Factory restoreJobFactory,
                           ArchiveRestoreSystemJob.Factory restoreSystemJobFactory) {
        this.systemJobManager = systemJobManager;
        this.config = config;
        this.backendService = backendService;
        this.metadataService = metadataService;
        this.buildCatalogJobFactory = buildCatalogJobFactory;
        this.buildCatalogSystemJobFactory = buildCatalogSystemJobFactory;
        this.restoreJobFactory = restoreJobFactory;
        this.restoreSystemJobFactory = restoreSystemJobFactory;
    }

    /**
     * The inner BuildCatalogJob is built from the archive config, and the system job wrapper is
     * what the manager runs.
     */
    @POST
    @Path("/catalog/rebuild")
    @ApiOperation("Rebuild the archive catalog from the archives' metadata files")
    public Map<String, String> rebuildCatalog() {
        return submit(buildCatalogSystemJobFactory.create(buildCatalogJobFactory.create(config)));
    }

    @POST
    @Path("/{backendId}/{archiveId}/restore")
    @ApiOperation("Restore a catalogued archive into a new index")
    public Map<String, String> restore(@PathParam("backendId") String backendId, @PathParam("archiveId") String archiveId) {
        // The backend is checked before the catalog. For example, POST /archives/s3/x/restore
        // answers 404 with the backend message even if no archive x exists, since the only backend
        // id is "filesystem".
        final ArchiveBackendConfig backendConfig = backendService.getAll().stream()
                .filter(backend -> backend.id().equals(backendId))
                .findFirst()
                .orElseThrow(() -> new NotFoundException(f("No archive backend '%s' found!", backendId)));
        // Only archives with a catalog entry for this exact backend id and archive id can be
        // restored; any other pair answers 404.
        final IndexArchiveMetadata metadata = metadataService.findByBackendAndArchiveId(backendId, archiveId)
                .map(DtoConverter::toMetadata)
                .orElseThrow(() -> new NotFoundException(f("No archive '%s' found in backend '%s'!", archiveId, backendId)));
        // The restore job gets the backend's configuration, and the system job gets the archive
        // metadata plus that job.
        return submit(restoreSystemJobFactory.create(metadata, restoreJobFactory.create(backendConfig)));
    }

    /**
     * The job manager's returned id becomes the sole entry of the response map. A
     * SystemJobConcurrencyException becomes 409 Conflict carrying its message, so the client sees
     * why the job wasn't started.
     */
    private Map<String, String> submit(SystemJob job) {
        try {
            return Map.of("system_job_id", systemJobManager.submit(job));
        } catch (SystemJobConcurrencyException e) {
            throw new ClientErrorException(e.getMessage(), Response.Status.CONFLICT);
        }
    }
}
