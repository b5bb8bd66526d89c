// Stand-in for the host server's class.
package org.graylog2.plugin.lifecycles;

public enum Lifecycle {
    HALTING
}
