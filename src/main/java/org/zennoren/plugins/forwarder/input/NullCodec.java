/*
 * A codec that turns every raw message into null, offers no aggregator and no name, and reports an
 * empty configuration, so it performs no decoding for the input that uses it.
 */
package org.zennoren.plugins.forwarder.input;

import com.google.common.collect.ImmutableMap;

import javax.annotation.Nullable;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.inputs.codecs.Codec;
import org.graylog2.plugin.inputs.codecs.CodecAggregator;
import org.graylog2.plugin.journal.RawMessage;

public class NullCodec implements Codec {
    @Nullable
    @Override
    public Message decode(@NonNull RawMessage rawMessage) {
        return null;
    }

    @Nullable
    @Override
    public CodecAggregator getAggregator() {
        return null;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public @NonNull Configuration getConfiguration() {
        // Returns a fresh empty Configuration on each call instead of null, honouring the NonNull
        // contract.
        return new Configuration(ImmutableMap.of());
    }
}
