// Stand-in for the host server's class.
package org.graylog2.plugin.buffers;

import org.graylog2.plugin.journal.RawMessage;

public interface InputBuffer {
    void insert(RawMessage message);
}
