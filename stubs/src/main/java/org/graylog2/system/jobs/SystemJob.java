// Stand-in for the host server's class.
package org.graylog2.system.jobs;

import java.util.UUID;

public abstract class SystemJob {
    private final String id = UUID.randomUUID().toString();

    public String getId() {
        return id;
    }

    public abstract void execute();

    public abstract void requestCancel();

    public abstract int getProgress();

    public abstract int maxConcurrency();

    public abstract boolean providesProgress();

    public abstract boolean isCancelable();

    public abstract String getDescription();

    public abstract String getInfo();

    public abstract String getClassName();
}
