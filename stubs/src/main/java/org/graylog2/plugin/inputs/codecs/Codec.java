// Stand-in for the host server's class.
package org.graylog2.plugin.inputs.codecs;

import org.graylog2.plugin.Message;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.journal.RawMessage;

public interface Codec {
    Message decode(RawMessage rawMessage);

    CodecAggregator getAggregator();

    String getName();

    Configuration getConfiguration();

    interface Config {
        ConfigurationRequest getRequestedConfiguration();

        void overrideDefaultValues(ConfigurationRequest configurationRequest);
    }
}
