// Stand-in for the host server's class.
package org.graylog2.plugin.inputs.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigClass {
}
