// Stand-in for the host server's class.
package org.graylog2.database;

public class NotFoundException extends Exception {
    public NotFoundException(String message) {
        super(message);
    }
}
