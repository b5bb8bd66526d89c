/*
 * Wraps an EnterpriseForwarderService as a Graylog transport. The constructor reads the bind
 * address, both ports and the TLS settings from the input configuration, adds the injected
 * graceful-shutdown timeout and maximum message size, and passes all of them to the service
 * factory. launch starts the service without blocking and then waits a bounded time for it to run;
 * stop does the same for termination. On either timeout the service is forced down with
 * shutDownNow before an exception is raised. Config declares the form fields whose keys the
 * constructor reads.
 */
package org.zennoren.plugins.forwarder.input;

import com.codahale.metrics.MetricSet;
import com.github.joschi.jadconfig.util.Duration;
import com.github.joschi.jadconfig.util.Size;
import com.google.inject.assistedinject.Assisted;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.inject.Inject;
import javax.inject.Named;

import org.zennoren.plugins.forwarder.EnterpriseForwarderService;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.configuration.fields.BooleanField;
import org.graylog2.plugin.configuration.fields.ConfigurationField;
import org.graylog2.plugin.configuration.fields.NumberField;
import org.graylog2.plugin.configuration.fields.TextField;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.MisfireException;
import org.graylog2.plugin.inputs.annotations.ConfigClass;
import org.graylog2.plugin.inputs.annotations.FactoryClass;
import org.graylog2.plugin.inputs.codecs.CodecAggregator;
import org.graylog2.plugin.inputs.transports.Transport;

public class ForwarderServiceTransport implements Transport {
    public static final String NAME = "forwarder_service_transport";

    /**
     * Upper bound on waiting for the service to reach running in launch; exceeding it forces
     * shutdown and raises MisfireException.
     */
    public static final int LAUNCH_TIMEOUT_IN_SECONDS = 60;

    /**
     * Upper bound on waiting for termination in stop; exceeding it forces shutdown and raises a
     * RuntimeException.
     */
    public static final int SHUTDOWN_TIMEOUT_IN_SECONDS = 60;

    private final EnterpriseForwarderService enterpriseForwarderService;

    /**
     * These keys are both declared as form fields in Config and read in the constructor, so
     * renaming one requires changing both places.
     */
    private static final String CK_BIND_ADDRESS = "forwarder_bind_address";
    private static final String CK_MESSAGE_TRANSMISSION_PORT = "forwarder_message_transmission_port";
    private static final String CK_CONFIGURATION_PORT = "forwarder_configuration_port";
    private static final String CK_TLS_ENABLED = "forwarder_grpc_enable_tls";
    private static final String CK_TLS_CERT_CHAIN_FILE = "forwarder_grpc_tls_trust_chain_cert_file";
    private static final String CK_TLS_PRIVATE_KEY_FILE = "forwarder_grpc_tls_private_key_file";
    private static final String CK_TLS_PRIVATE_KEY_FILE_PASSWORD = "forwarder_grpc_tls_private_key_file_password";

    @Inject
    public ForwarderServiceTransport(@Assisted Configuration configuration,
                                     EnterpriseForwarderService.Factory enterpriseForwarderServiceFactory,
                                     @Named("forwarder_grpc_graceful_shutdown_timeout") Duration gracefulShutdownTimeout,
                                     @Named("forwarder_grpc_max_message_size") Size maxMessageSize
    ) {
        String bindAddress = configuration.getString(CK_BIND_ADDRESS);
        int configurationPort = configuration.getInt(CK_CONFIGURATION_PORT);
        int messageTransmissionPort = configuration.getInt(CK_MESSAGE_TRANSMISSION_PORT);
        final boolean tlsEnabled = configuration.getBoolean(CK_TLS_ENABLED);
        // The certificate and key files are built only when TLS is enabled and are null otherwise.
        // An unset path falls back to the default given here rather than to null.
        final File tlsCertChain = tlsEnabled ? new File(configuration.getString(CK_TLS_CERT_CHAIN_FILE, "")) : null;
        final File tlsPrivateKey = tlsEnabled ? new File(configuration.getString(CK_TLS_PRIVATE_KEY_FILE, "")) : null;
        // The password is read whether or not TLS is enabled, falling back to the default when
        // absent.
        final String tlsPrivateKeyPassword = configuration.getString(CK_TLS_PRIVATE_KEY_FILE_PASSWORD, "");


        // Arguments are positional, so their order must match the factory's create signature:
        // address, configuration port, transmission port, then the TLS settings, the shutdown
        // timeout and the size limit.
        this.enterpriseForwarderService = enterpriseForwarderServiceFactory.create(bindAddress, configurationPort, messageTransmissionPort,
                tlsEnabled, tlsCertChain, tlsPrivateKey, tlsPrivateKeyPassword, gracefulShutdownTimeout, maxMessageSize);
    }

    @FactoryClass
    public interface Factory extends Transport.Factory<ForwarderServiceTransport> {
        @Override
        ForwarderServiceTransport create(Configuration configuration);

        @Override
        Config getConfig();
    }

    /**
     * The aggregator is ignored; this transport never uses one.
     */
    @Override
    public void setMessageAggregator(CodecAggregator aggregator) {
    }

    @Override
    public void launch(MessageInput input) throws MisfireException {
        // The start is requested asynchronously, then the call blocks up to
        // LAUNCH_TIMEOUT_IN_SECONDS for the service to report running.
        enterpriseForwarderService.startAsync();
        try {
            enterpriseForwarderService.awaitRunning(LAUNCH_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            // Forcing shutdown before throwing keeps a service that failed to come up from
            // lingering; the TimeoutException is kept as the cause.
            enterpriseForwarderService.shutDownNow();
            throw new MisfireException(String.format(Locale.ENGLISH, "Forwarder Service launch timeout after waiting for %s seconds", LAUNCH_TIMEOUT_IN_SECONDS), e);
        }
    }

    @Override
    public void stop() {
        // This mirrors launch: request the stop, then wait up to SHUTDOWN_TIMEOUT_IN_SECONDS for
        // termination.
        enterpriseForwarderService.stopAsync();
        try {
            enterpriseForwarderService.awaitTerminated(SHUTDOWN_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            enterpriseForwarderService.shutDownNow();
            // A RuntimeException is used here because stop declares no checked exception.
            throw new RuntimeException(String.format(Locale.ENGLISH, "Forwarder Service shutdown timeout after waiting for %s seconds", SHUTDOWN_TIMEOUT_IN_SECONDS), e);
        }
    }

    @Override
    public MetricSet getMetricSet() {
        // The transport contributes no metrics and returns null rather than an empty set.
        return null;
    }

    @ConfigClass
    public static class Config implements Transport.Config {

        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            final ConfigurationRequest configurationRequest = new ConfigurationRequest();

            // Defaults to listening on all interfaces.
            configurationRequest.addField(new TextField(
                    CK_BIND_ADDRESS,
                    "Bind Address",
                    "0.0.0.0",
                    "Address to listen on. For example 0.0.0.0 or 127.0.0.1.")
            );

            // Defaults to 13301, and only positive values are accepted. It must differ from the
            // configuration port in practice, since both are passed to the same service.
            configurationRequest.addField(new NumberField(
                    CK_MESSAGE_TRANSMISSION_PORT,
                    "Message Transmission Port",
                    13301,
                    "The TCP port through which messages are received from Forwarders.",
                    NumberField.Attribute.ONLY_POSITIVE)
            );

            // Defaults to 13302, with the same positive-only constraint.
            configurationRequest.addField(new NumberField(
                    CK_CONFIGURATION_PORT,
                    "Configuration Port",
                    13302,
                    "The TCP port through which Forwarder configuration and control communication are received.",
                    NumberField.Attribute.ONLY_POSITIVE)
            );

            // TLS is on by default, while the certificate, key and password fields below are
            // optional, so the form also validates when TLS is turned off.
            configurationRequest.addField(new BooleanField(CK_TLS_ENABLED,
                    "Enable TLS",
                    true,
                    "Accept TLS connections")
            );
            configurationRequest.addField(new TextField(CK_TLS_CERT_CHAIN_FILE,
                    "TLS Cert file",
                    "",
                    "Path to the TLS certificate file",
                    ConfigurationField.Optional.OPTIONAL)
            );
            configurationRequest.addField(new TextField(CK_TLS_PRIVATE_KEY_FILE,
                    "TLS Private Key file",
                    "",
                    "Path to the TLS private key file",
                    ConfigurationField.Optional.OPTIONAL)
            );
            // IS_PASSWORD marks this field as a password in the form.
            configurationRequest.addField(new TextField(CK_TLS_PRIVATE_KEY_FILE_PASSWORD,
                    "TLS Key Password",
                    "",
                    "The password for the private key file.",
                    ConfigurationField.Optional.OPTIONAL,
                    TextField.Attribute.IS_PASSWORD)
            );

            return configurationRequest;
        }
    }
}
