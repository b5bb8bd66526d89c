// Stand-in for the host server's class.
package org.graylog2.system.jobs;

public class SystemJobConcurrencyException extends Exception {
    public SystemJobConcurrencyException(String message) {
        super(message);
    }
}
