// Stand-in for the host server's class.
package org.graylog2.plugin.configuration.fields;

public class NumberField extends ConfigurationField {
    public enum Attribute {
        ONLY_POSITIVE
    }

    /**
     * Only the name is kept.
     */
    public NumberField(String name, String humanName, int defaultValue, String description, Attribute... attributes) {
        super(name);
    }
}
