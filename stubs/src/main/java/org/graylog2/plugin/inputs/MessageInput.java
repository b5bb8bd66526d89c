// Stand-in for the host server's class.
package org.graylog2.plugin.inputs;

import com.codahale.metrics.MetricRegistry;

import java.util.UUID;

import org.graylog2.plugin.LocalMetricRegistry;
import org.graylog2.plugin.ServerStatus;
import org.graylog2.plugin.buffers.InputBuffer;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.inputs.codecs.Codec;
import org.graylog2.plugin.inputs.transports.Transport;

public abstract class MessageInput {
    private final String id = UUID.randomUUID().toString();
    private final Transport transport;

    /**
     * Keeps only the transport; every other argument is ignored.
     */
    public MessageInput(MetricRegistry metricRegistry, Configuration configuration, Transport transport,
                        LocalMetricRegistry localRegistry, Codec codec, Config config, Descriptor descriptor,
                        ServerStatus serverStatus) {
        this.transport = transport;
    }

    public String getId() {
        return id;
    }

    /**
     * Ignores the buffer and never calls setMessageAggregator; the server's class does both.
     */
    public void launch(InputBuffer buffer) throws MisfireException {
        transport.launch(this);
    }

    public void stop() {
        transport.stop();
    }

    public interface Factory<M> {
        M create(Configuration configuration);

        Config getConfig();

        Descriptor getDescriptor();
    }

    public static class Descriptor {
        public Descriptor(String name, boolean exclusive, String linkToDocs) {
        }
    }

    public static class Config {
        private final Transport.Config transportConfig;
        private final Codec.Config codecConfig;

        public Config(Transport.Config transportConfig, Codec.Config codecConfig) {
            this.transportConfig = transportConfig;
            this.codecConfig = codecConfig;
        }

        /**
         * The server's class also passes the merged request to codecConfig.overrideDefaultValues.
         */
        public ConfigurationRequest combinedRequestedConfiguration() {
            final ConfigurationRequest request = new ConfigurationRequest();
            transportConfig.getRequestedConfiguration().getFields().values().forEach(request::addField);
            codecConfig.getRequestedConfiguration().getFields().values().forEach(request::addField);
            return request;
        }
    }
}
