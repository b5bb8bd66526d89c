package org.zennoren.plugins.license;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks the licence server about one subject, once or on a schedule.
 */
public class EnterpriseLicenseChecker {
    private static final Logger LOG = LoggerFactory.getLogger(EnterpriseLicenseChecker.class);

    private static final long CHECK_INTERVAL_MINUTES = 5;

    private final LicenseServer licenseServer;
    private final String subject;
    private final String failureMessage;
    private ScheduledExecutorService scheduler;

    EnterpriseLicenseChecker(LicenseServer licenseServer, String subject, String failureMessage) {
        this.licenseServer = licenseServer;
        this.subject = subject;
        this.failureMessage = failureMessage;
    }

    public boolean checkLicenseStatus() {
        return licenseServer.hasValidLicense(subject);
    }

    /**
     * Re-checks the licence on a schedule. On a failed check, the failure message is logged and the
     * callback runs.
     */
    public synchronized void scheduleLicenseCheck(Runnable onFailure) {
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(() -> {
            if (!checkLicenseStatus()) {
                LOG.error(failureMessage);
                onFailure.run();
            }
        }, CHECK_INTERVAL_MINUTES, CHECK_INTERVAL_MINUTES, TimeUnit.MINUTES);
    }

    public synchronized void shutdownLicenseCheckScheduler() {
        if (scheduler != null) {
            scheduler.shutdown();
        }
    }
}
