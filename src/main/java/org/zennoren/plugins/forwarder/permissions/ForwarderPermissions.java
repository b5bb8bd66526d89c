package org.zennoren.plugins.forwarder.permissions;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * What the internal forwarder role grants: registering a forwarder and reading its configuration.
 */
public class ForwarderPermissions {
    public static final String FORWARDERS_REGISTER = "forwarders:register";
    public static final String FORWARDERS_CONFIGURATION_READ = "forwarders:configuration:read";

    public static final Set<String> ALL = ImmutableSet.of(FORWARDERS_REGISTER, FORWARDERS_CONFIGURATION_READ);
}
