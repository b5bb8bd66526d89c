/*
 * Adapts a BuildCatalogJob to SystemJob so the system job manager can run and cancel a catalog
 * rebuild. Progress and the current-archive text are read live from the wrapped job on each call,
 * and only one rebuild runs at a time.
 */
package org.zennoren.plugins.archive.job;

import com.google.inject.assistedinject.Assisted;

import javax.inject.Inject;

import org.graylog2.system.jobs.SystemJob;

public class BuildCatalogSystemJob extends SystemJob {
    private final BuildCatalogJob job;

    @Inject
    public BuildCatalogSystemJob(@Assisted BuildCatalogJob job) {
        this.job = job;
    }

    @Override
    public void execute() {
        job.run();
    }

    @Override
    public void requestCancel() {
        job.cancel();
    }

    @Override
    public int getProgress() {
        return job.getProgress();
    }

    @Override
    public int maxConcurrency() {
        // Limits this job type to one running instance.
        return 1;
    }

    @Override
    public boolean providesProgress() {
        return true;
    }

    @Override
    public boolean isCancelable() {
        return true;
    }

    @Override
    public String getInfo() {
        // Shows the most recently scanned archive id, which is "n/a" before the first archive is
        // reached.
        return "Rebuilding archive catalog. Scanning archive: " + job.getCurrentArchive();
    }

    @Override
    public String getDescription() {
        return "Synchronizes on-disk metadata with the archive catalog";
    }

    @Override
    public String getClassName() {
        return getClass().getCanonicalName();
    }

    public interface Factory {
        BuildCatalogSystemJob create(BuildCatalogJob job);
    }
}
