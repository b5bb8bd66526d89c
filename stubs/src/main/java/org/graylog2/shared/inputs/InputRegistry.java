// Stand-in for the host server's class.
package org.graylog2.shared.inputs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

import org.graylog2.plugin.inputs.MessageInput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The running inputs by id. Removing an input stops it.
 */
@Singleton
public class InputRegistry {
    private static final Logger LOG = LoggerFactory.getLogger(InputRegistry.class);

    private final Map<String, MessageInput> inputs = new ConcurrentHashMap<>();

    public void add(MessageInput input) {
        inputs.put(input.getId(), input);
    }

    public MessageInput get(String id) {
        return inputs.get(id);
    }

    public void remove(MessageInput input) {
        if (inputs.remove(input.getId()) != null) {
            LOG.info("Stopping input {}", input.getId());
            input.stop();
        }
    }
}
