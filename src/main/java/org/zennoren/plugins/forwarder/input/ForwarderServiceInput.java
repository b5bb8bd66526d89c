/*
 * Runs the forwarder service as a Graylog message input, but only while an enterprise license is
 * valid. The constructor builds a license checker for the forwarder subject and hands the
 * transport and a shared no-op codec to the base input. On launch, the license is checked before
 * the transport starts, and a recurring check is then scheduled. If that later check fails, its
 * callback removes this input from the input registry. On stop, the scheduler is shut down before
 * the base input stops.
 */
package org.zennoren.plugins.forwarder.input;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

import javax.inject.Inject;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.zennoren.plugins.license.EnterpriseLicenseChecker;
import org.zennoren.plugins.license.EnterpriseLicenseCheckerFactory;
import org.graylog2.plugin.LocalMetricRegistry;
import org.graylog2.plugin.ServerStatus;
import org.graylog2.plugin.buffers.InputBuffer;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.MisfireException;
import org.graylog2.plugin.inputs.annotations.ConfigClass;
import org.graylog2.plugin.inputs.annotations.FactoryClass;
import org.graylog2.plugin.inputs.codecs.Codec;
import org.graylog2.shared.inputs.InputRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForwarderServiceInput extends MessageInput {
    private static final Logger LOG = LoggerFactory.getLogger(ForwarderServiceInput.class);

    public static final String NAME = "Forwarder";
    /**
     * One codec instance is shared by every input of this type; its decode returns null for every
     * raw message, so the codec does no decoding.
     */
    private static final NullCodec codec = new NullCodec();
    private final EnterpriseLicenseChecker licenseChecker;
    private final InputRegistry inputRegistry;

    public static final String LICENSE_SUBJECT = "/license/enterprise/forwarder";

    public static final String LICENSE_CHECK_FAILED_MESSAGE = "The Graylog Forwarder input has been stopped because a valid enterprise license was not found. A valid enterprise license is required to use this feature.";

    @AssistedInject
    public ForwarderServiceInput(@Assisted Configuration configuration,
                                 MetricRegistry metricRegistry,
                                 ForwarderServiceTransport transport,
                                 LocalMetricRegistry localRegistry,
                                 Config config,
                                 Descriptor descriptor,
                                 ServerStatus serverStatus,
                                 EnterpriseLicenseCheckerFactory licenseCheckerFactory,
                                 InputRegistry inputRegistry) {
        super(metricRegistry, configuration, transport, localRegistry, codec, config, descriptor, serverStatus);

        // The same failure message is used here and in the MisfireException that launch throws, so
        // both failure paths report identical text.
        this.licenseChecker = licenseCheckerFactory.create(LICENSE_SUBJECT, LICENSE_CHECK_FAILED_MESSAGE);
        this.inputRegistry = inputRegistry;
    }

    @FactoryClass
    public interface Factory extends MessageInput.Factory<ForwarderServiceInput> {
        @Override
        ForwarderServiceInput create(Configuration configuration);

        @Override
        Config getConfig();

        @Override
        Descriptor getDescriptor();
    }

    public static class Descriptor extends MessageInput.Descriptor {
        public Descriptor() {
            // Registers the descriptor under the same NAME constant the input exposes.
            super(ForwarderServiceInput.NAME, false, "");
        }
    }

    @Override
    public void launch(InputBuffer buffer) throws MisfireException {
        // The license is checked before super.launch, so a missing license throws MisfireException
        // and the transport is never started.
        if (!licenseChecker.checkLicenseStatus()) {
            throw new MisfireException(LICENSE_CHECK_FAILED_MESSAGE);
        }

        LOG.debug("A valid Enterprise License was found.");

        super.launch(buffer);

        // The periodic check is scheduled only after the transport launched successfully. If a
        // later check fails, the callback removes this input from the InputRegistry.
        licenseChecker.scheduleLicenseCheck(() -> inputRegistry.remove(this));
    }

    @Override
    public void stop() {
        // The scheduler is shut down first, so no removal callback can fire while the base input
        // and its transport are stopping.
        licenseChecker.shutdownLicenseCheckScheduler();
        super.stop();
    }

    @ConfigClass
    public static class Config extends MessageInput.Config {
        @Inject
        public Config(ForwarderServiceTransport.Factory transport) {
            // Combines the transport's requested fields with an empty codec configuration, so the
            // input's form holds only transport settings.
            super(transport.getConfig(), new Codec.Config() {
                public ConfigurationRequest getRequestedConfiguration() {
                    return new ConfigurationRequest();
                }

                // Left empty because the codec request above has no fields whose defaults could be
                // overridden.
                public void overrideDefaultValues(@NonNull ConfigurationRequest configurationRequest) {

                }
            });
        }
    }
}
