// Stand-in for the host server's class.
package org.graylog2.indexer.indices;

public enum HealthStatus {
    GREEN, RED
}
