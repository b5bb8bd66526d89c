// Stand-in for the host server's class.
package org.graylog2.plugin.streams;

import org.graylog2.plugin.database.Persisted;

public interface Stream extends Persisted {
}
