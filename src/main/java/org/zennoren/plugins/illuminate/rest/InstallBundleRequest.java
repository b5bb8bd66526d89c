/*
 * JSON body for pack changes: enabled picks install or uninstall, and ids names the Spotlight
 * packs affected.
 */
package org.zennoren.plugins.illuminate.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

@JsonAutoDetect
class InstallBundleRequest {
    @JsonProperty("enabled")
    public boolean enabled;

    @JsonProperty("ids")
    public Set<String> ids;
}
