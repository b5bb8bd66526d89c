// Stand-in for the host server's class.
package org.graylog2.plugin.configuration.fields;

public class BooleanField extends ConfigurationField {
    public BooleanField(String name, String humanName, boolean defaultValue, String description) {
        super(name);
    }
}
