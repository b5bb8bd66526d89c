/*
 * Holds one bundle file's name and raw bytes, made either through the canonical constructor or
 * step by step through the mutable builder.
 */
package org.zennoren.plugins.illuminate.bundle.content;

/**
 * A file of a bundle: its name and its bytes.
 */
public record BundleFile(String fileName, byte[] data) {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String fileName;
        private byte[] data;

        public Builder fileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder data(byte[] data) {
            this.data = data;
            return this;
        }

        /**
         * Any field never set stays null and is passed as null into the record.
         */
        public BundleFile build() {
            return new BundleFile(fileName, data);
        }
    }
}
