/*
 * A migration that ensures a built-in "Forwarders Manager" role. The role combines permissions
 * scoped to the single forwarder system user (edit and token create, list and remove) with create,
 * edit, read and delete rights on forwarders, input profiles and forwarder inputs, plus changing
 * forwarder input state. It uses the same forwarder_user setting as the migration that creates
 * that user.
 */
package org.zennoren.plugins.forwarder.migrations;

import com.google.common.collect.ImmutableSet;

import java.time.ZonedDateTime;

import javax.inject.Inject;
import javax.inject.Named;

import org.graylog2.migrations.Migration;
import org.graylog2.migrations.MigrationHelpers;

public class V20201124140000_AddForwarderManagerRole extends Migration {
    private final MigrationHelpers helpers;
    private final String forwarderUser;

    @Inject
    public V20201124140000_AddForwarderManagerRole(@Named("forwarder_user") final String forwarderUser,
                                                   final MigrationHelpers helpers) {
        this.forwarderUser = forwarderUser;
        this.helpers = helpers;
    }

    @Override
    public ZonedDateTime createdAt() {
        // Dated after the migration that creates the forwarder user, so it sorts after it.
        return ZonedDateTime.parse("2020-11-24T14:00:00Z");
    }

    private String permissionForUser(String perm) {
        // Scopes a permission to one user. For example, with a forwarder_user of "fwd", the
        // permission "users:edit" becomes "users:edit:fwd".
        return perm + ":" + forwarderUser;
    }

    @Override
    public void upgrade() {

        // The returned role id is discarded; this migration only defines the role and assigns it
        // to no user.
        helpers.ensureBuiltinRole(
                "Forwarders Manager",
                "Allows managing Forwarders, Input Profiles and create tokens for the Forwarder System User (built-in)",
                ImmutableSet.of(permissionForUser("users:edit"),
                        permissionForUser("users:tokencreate"),
                        permissionForUser("users:tokenlist"),
                        permissionForUser("users:tokenremove"),
                        "forwarders:create", "forwarders:edit",
                        "forwarders:read", "forwarders:delete",
                        "inputprofiles:create", "inputprofiles:edit",
                        "inputprofiles:read", "inputprofiles:delete",
                        "forwarderinputs:changestate", "forwarderinputs:create",
                        "forwarderinputs:edit", "forwarderinputs:read", "forwarderinputs:delete")
        );
    }
}
