// Stand-in for the host server's class.
package org.graylog2.plugin.rest;

public interface PluginRestResource {
}
