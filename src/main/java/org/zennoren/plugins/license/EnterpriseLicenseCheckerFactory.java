/*
 * Makes licence checkers that all share the one injected licence server, each for its own subject
 * and failure message.
 */
package org.zennoren.plugins.license;

import javax.inject.Inject;

public class EnterpriseLicenseCheckerFactory {
    private final LicenseServer licenseServer;

    @Inject
    public EnterpriseLicenseCheckerFactory(LicenseServer licenseServer) {
        this.licenseServer = licenseServer;
    }

    /**
     * The message is what a failed scheduled check logs.
     */
    public EnterpriseLicenseChecker create(String subject, String failureMessage) {
        return new EnterpriseLicenseChecker(licenseServer, subject, failureMessage);
    }
}
