// Stand-in for the host server's class.
package org.graylog2.migrations;

import java.time.ZonedDateTime;

public abstract class Migration {
    public abstract ZonedDateTime createdAt();

    public abstract void upgrade();
}
