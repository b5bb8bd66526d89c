/*
 * JSON body for enabling a bundle, carrying one flag bound from "enabled".
 */
package org.zennoren.plugins.illuminate.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect
class EnableBundleRequest {
    @JsonProperty("enabled")
    public boolean enabled;
}
