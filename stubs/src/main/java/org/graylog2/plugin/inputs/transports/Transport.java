// Stand-in for the host server's class.
package org.graylog2.plugin.inputs.transports;

import com.codahale.metrics.MetricSet;

import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.MisfireException;
import org.graylog2.plugin.inputs.codecs.CodecAggregator;

public interface Transport {
    void setMessageAggregator(CodecAggregator aggregator);

    void launch(MessageInput input) throws MisfireException;

    void stop();

    MetricSet getMetricSet();

    interface Factory<T extends Transport> {
        T create(Configuration configuration);

        Config getConfig();
    }

    interface Config {
        ConfigurationRequest getRequestedConfiguration();
    }
}
