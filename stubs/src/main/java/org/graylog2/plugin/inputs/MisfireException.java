// Stand-in for the host server's class.
package org.graylog2.plugin.inputs;

public class MisfireException extends Exception {
    public MisfireException(String message) {
        super(message);
    }

    public MisfireException(String message, Throwable cause) {
        super(message, cause);
    }
}
