// Stand-in for the host server's class.
package org.graylog2.plugin.security;

public record Permission(String permission, String description) {
    public static Permission create(String permission, String description) {
        return new Permission(permission, description);
    }
}
