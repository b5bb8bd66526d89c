// Stand-in for the host server's class.
package org.graylog2.shared.rest.resources;

public abstract class RestResource {
}
