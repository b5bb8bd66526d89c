/*
 * Checked exception for archiving failures that keeps the underlying cause; ArchiveBackend throws
 * it when an archive's documents can't be read.
 */
package org.zennoren.plugins.archive.exceptions;

public class ArchivingException extends Exception {
    public ArchivingException(String message, Throwable cause) {
        super(message, cause);
    }
}
