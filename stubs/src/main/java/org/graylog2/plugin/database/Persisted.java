// Stand-in for the host server's class.
package org.graylog2.plugin.database;

public interface Persisted {
    String getId();
}
