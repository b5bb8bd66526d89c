// Stand-in for the host server's class.
package org.graylog2.plugin.configuration.fields;

public abstract class ConfigurationField {
    public enum Optional {
        OPTIONAL, NOT_OPTIONAL
    }

    private final String name;

    protected ConfigurationField(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
