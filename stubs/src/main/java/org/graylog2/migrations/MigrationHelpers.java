// Stand-in for the host server's class.
package org.graylog2.migrations;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.bson.types.ObjectId;
import org.graylog2.users.RoleService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates roles through the RoleService and keeps the users, with their role ids, in memory.
 */
@Singleton
public class MigrationHelpers {
    private static final Logger LOG = LoggerFactory.getLogger(MigrationHelpers.class);

    private final RoleService roleService;
    private final Map<String, Set<String>> userRoleIds = new ConcurrentHashMap<>();

    @Inject
    public MigrationHelpers(RoleService roleService) {
        this.roleService = roleService;
    }

    public String ensureBuiltinRole(String roleName, String description, Set<String> permissions) {
        final RoleService.Role existing = roleService.loadAllLowercaseNameMap().get(roleName.toLowerCase(Locale.ENGLISH));
        if (existing != null && existing.permissions().equals(permissions)) {
            return existing.id();
        }
        final String id = existing == null ? new ObjectId().toHexString() : existing.id();
        return roleService.save(new RoleService.Role(id, roleName, description, Set.copyOf(permissions))).id();
    }

    public void ensureUser(String userName, String password, String firstName, String lastName, String email, Set<String> roleIds) {
        // Users live only in memory and the password is ignored; a repeat call for the same name
        // keeps the first role ids. The host stores users through its user service.
        if (userRoleIds.putIfAbsent(userName, Set.copyOf(roleIds)) == null) {
            LOG.info("Created user {} ({} {}, {}) with roles {}", userName, firstName, lastName, email, roleIds);
        }
    }

    public Map<String, Set<String>> getUserRoleIds() {
        return userRoleIds;
    }
}
