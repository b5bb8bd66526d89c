// Stand-in for the host server's class.
package org.graylog2.system.jobs;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs each submitted job on its own thread, at most maxConcurrency() jobs of one class at a time.
 */
@Singleton
public class SystemJobManager {
    private static final Logger LOG = LoggerFactory.getLogger(SystemJobManager.class);

    private final Map<String, SystemJob> runningJobs = new ConcurrentHashMap<>();
    private final List<SystemJob> submittedJobs = new CopyOnWriteArrayList<>();

    public synchronized String submit(SystemJob job) throws SystemJobConcurrencyException {
        final long running = runningJobs.values().stream().filter(j -> j.getClassName().equals(job.getClassName())).count();
        if (running >= job.maxConcurrency()) {
            throw new SystemJobConcurrencyException("Maximum concurrency of " + job.maxConcurrency() + " reached for " + job.getClassName());
        }
        runningJobs.put(job.getId(), job);
        submittedJobs.add(job);
        new Thread(() -> {
            try {
                LOG.info("Running system job {}: {}", job.getId(), job.getDescription());
                job.execute();
            } catch (RuntimeException e) {
                LOG.error("System job " + job.getId() + " failed", e);
            } finally {
                runningJobs.remove(job.getId());
            }
        }, "system-job-" + job.getId()).start();
        return job.getId();
    }

    public Map<String, SystemJob> getRunningJobs() {
        return runningJobs;
    }

    public List<SystemJob> getSubmittedJobs() {
        return submittedJobs;
    }
}
