// Stand-in for the host server's class.
package org.graylog2.plugin;

import com.codahale.metrics.MetricRegistry;

public class LocalMetricRegistry extends MetricRegistry {
}
