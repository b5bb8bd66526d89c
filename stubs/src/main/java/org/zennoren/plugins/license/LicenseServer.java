// Stand-in for the licence server: it knows of no valid licence, for any subject.
package org.zennoren.plugins.license;

public class LicenseServer {
    public boolean hasValidLicense(String subject) {
        return false;
    }
}
