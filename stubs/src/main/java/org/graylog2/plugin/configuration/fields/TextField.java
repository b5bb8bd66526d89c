// Stand-in for the host server's class.
package org.graylog2.plugin.configuration.fields;

public class TextField extends ConfigurationField {
    public enum Attribute {
        IS_PASSWORD
    }

    public TextField(String name, String humanName, String defaultValue, String description) {
        this(name, humanName, defaultValue, description, Optional.NOT_OPTIONAL);
    }

    /**
     * Keeps only the name, ignoring every other argument.
     */
    public TextField(String name, String humanName, String defaultValue, String description, Optional optional, Attribute... attributes) {
        super(name);
    }
}
