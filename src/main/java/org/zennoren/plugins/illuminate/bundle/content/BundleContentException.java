/*
 * Unchecked exception for bundle content that cannot be read or parsed, with or without an
 * underlying cause.
 */
package org.zennoren.plugins.illuminate.bundle.content;

public class BundleContentException extends RuntimeException {
    public BundleContentException(String message) {
        super(message);
    }

    public BundleContentException(String message, Throwable cause) {
        super(message, cause);
    }
}
