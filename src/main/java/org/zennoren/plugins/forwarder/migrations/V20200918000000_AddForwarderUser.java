/*
 * A database migration that ensures a built-in role granting all forwarder permissions and a
 * system user, named by the injected forwarder_user setting, that holds that role plus the reader
 * role. The ensure helpers are used so that repeated runs converge on the same role and user.
 */
package org.zennoren.plugins.forwarder.migrations;

import com.google.common.collect.Sets;

import java.time.ZonedDateTime;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Named;

import org.zennoren.plugins.forwarder.permissions.ForwarderPermissions;
import org.graylog2.migrations.Migration;
import org.graylog2.migrations.MigrationHelpers;
import org.graylog2.users.RoleService;

public class V20200918000000_AddForwarderUser extends Migration {
    private final RoleService roleService;
    private final String forwarderUser;
    private final MigrationHelpers helpers;

    @Inject
    public V20200918000000_AddForwarderUser(@Named("forwarder_user") final String forwarderUser,
                                            final RoleService roleService,
                                            final MigrationHelpers migrationHelpers) {
        this.roleService = roleService;
        this.forwarderUser = forwarderUser;
        this.helpers = migrationHelpers;
    }

    @Override
    public ZonedDateTime createdAt() {
        // This timestamp orders the migration relative to the others; the forwarder manager
        // migration is dated later.
        return ZonedDateTime.parse("2020-09-18T00:00:00Z");
    }

    @Override
    public void upgrade() {
        // The returned role id is needed below to attach this role to the system user.
        final String roleId = helpers.ensureBuiltinRole(
                "Forwarder System (Internal)",
                "Internal technical role. Grants access to register and pull configurations for forwarders (built-in)",
                ForwarderPermissions.ALL
        );
        helpers.ensureUser(
                forwarderUser,
                UUID.randomUUID().toString(),
                "Forwarder",
                "System User (built-in)",
                "forwarder@system.example",
                Sets.newHashSet(roleId, roleService.getReaderRoleObjectId())
        );
    }
}
