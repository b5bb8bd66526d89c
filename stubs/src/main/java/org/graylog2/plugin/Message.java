// Stand-in for the host server's class.
package org.graylog2.plugin;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Message implements Messages {
    public static final String FIELD_GL2_SOURCE_INPUT = "gl2_source_input";

    private final Map<String, Object> fields;

    public Message(Map<String, Object> fields) {
        this.fields = new HashMap<>(fields);
    }

    public Map<String, Object> getFields() {
        return fields;
    }

    public Object getField(String key) {
        return fields.get(key);
    }

    /**
     * Stores anything given; the server's class rejects invalid keys and skips null values.
     */
    public void addField(String key, Object value) {
        fields.put(key, value);
    }

    public void setSourceInputId(String sourceInputId) {
        addField(FIELD_GL2_SOURCE_INPUT, sourceInputId);
    }

    @Override
    public Iterator<Message> iterator() {
        return List.of(this).iterator();
    }
}
