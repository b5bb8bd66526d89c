// Stand-in for the host server's class.
package org.graylog2.plugin.configuration;

import java.util.Map;

/**
 * Input settings by key. A missing number reads as 0 and a missing flag as false.
 */
public class Configuration {
    private final Map<String, Object> values;

    public Configuration(Map<String, Object> values) {
        this.values = values;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        final Object value = values.get(key);
        return value == null ? defaultValue : value.toString();
    }

    public int getInt(String key) {
        final Object value = values.get(key);
        return value == null ? 0 : Integer.parseInt(value.toString());
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(String.valueOf(values.get(key)));
    }
}
