// Stand-in for the host server's class.
package org.graylog2.users;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Roles in memory by lower-case name, starting with the reader role.
 */
@Singleton
public class RoleService {
    private static final Logger LOG = LoggerFactory.getLogger(RoleService.class);

    public record Role(String id, String name, String description, Set<String> permissions) {
    }

    /**
     * Held in memory only, so roles vanish on restart; the server's service stores them in
     * MongoDB.
     */
    private final Map<String, Role> roles = new ConcurrentHashMap<>();
    private final String readerRoleId = save(new Role(new ObjectId().toHexString(), "Reader", "Grants basic permissions (built-in)", Set.of())).id();

    public String getReaderRoleObjectId() {
        return readerRoleId;
    }

    public Map<String, Role> loadAllLowercaseNameMap() {
        return Map.copyOf(roles);
    }

    public Role save(Role role) {
        LOG.info("Saving role {} with permissions {}", role.name(), role.permissions());
        roles.put(role.name().toLowerCase(Locale.ENGLISH), role);
        return role;
    }
}
