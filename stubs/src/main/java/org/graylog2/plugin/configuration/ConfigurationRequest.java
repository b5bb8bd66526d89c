// Stand-in for the host server's class.
package org.graylog2.plugin.configuration;

import java.util.LinkedHashMap;
import java.util.Map;

import org.graylog2.plugin.configuration.fields.ConfigurationField;

public class ConfigurationRequest {
    private final Map<String, ConfigurationField> fields = new LinkedHashMap<>();

    public void addField(ConfigurationField field) {
        fields.put(field.getName(), field);
    }

    public Map<String, ConfigurationField> getFields() {
        return fields;
    }
}
