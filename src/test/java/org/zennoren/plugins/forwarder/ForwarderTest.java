package org.zennoren.plugins.forwarder;

import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.graylog2.migrations.MigrationHelpers;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.MisfireException;
import org.graylog2.standin.Host;
import org.graylog2.users.RoleService;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.forwarder.input.ForwarderServiceInput;
import org.zennoren.plugins.forwarder.input.ForwarderServiceTransport;
import org.zennoren.plugins.forwarder.permissions.ForwarderPermissions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ForwarderTest {
    private final Injector injector;

    ForwarderTest() throws IOException {
        injector = Host.createInjector(Host.settings(null));
    }

    @Test
    void inputLaunchIsRefusedWithoutLicense() throws Exception {
        // Looks up the input's factory in the injected map of input factories, which is keyed by
        // class name.
        final MessageInput.Factory<?> factory = injector.getInstance(Key.get(new TypeLiteral<Map<String, MessageInput.Factory<?>>>() {}))
                .get(ForwarderServiceInput.class.getName());
        final Map<String, Object> config = transportConfig(false);
        final MessageInput input = (MessageInput) factory.create(new Configuration(config));

        // A callback that does nothing, since launch is expected to throw.
        final MisfireException e = assertThrows(MisfireException.class, () -> input.launch(message -> {
        }));

        assertEquals(ForwarderServiceInput.LICENSE_CHECK_FAILED_MESSAGE, e.getMessage());
        assertTrue(factory.getConfig().combinedRequestedConfiguration().getFields().keySet().containsAll(config.keySet()));
        // The failed connect shows the refused launch left the configuration port unbound.
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", (int) config.get("forwarder_configuration_port")).close());
    }

    @Test
    void transportServesBothPortsInPlainTextAndWithTls() throws Exception {
        // Runs the same checks first in plain text and then with TLS, taking new free ports for
        // each pass.
        for (boolean tls : new boolean[]{false, true}) {
            final Map<String, Object> config = transportConfig(tls);
            final ForwarderServiceTransport transport = injector.getInstance(ForwarderServiceTransport.Factory.class).create(new Configuration(config));
            transport.launch(null);
            for (String port : new String[]{"forwarder_configuration_port", "forwarder_message_transmission_port"}) {
                assertAccepts((int) config.get(port), tls);
            }

            // After stop, both ports must refuse connections.
            transport.stop();

            for (String port : new String[]{"forwarder_configuration_port", "forwarder_message_transmission_port"}) {
                assertThrows(IOException.class, () -> new Socket("127.0.0.1", (int) config.get(port)).close());
            }
        }
    }

    @Test
    void migrationsCreateRolesAndUserOnce() {
        Host.runMigrations(injector);
        final Map<String, RoleService.Role> roles = injector.getInstance(RoleService.class).loadAllLowercaseNameMap();
        // copyOf takes a snapshot before the second run, so the later comparison is against the
        // first run's result.
        final Map<String, Set<String>> users = Map.copyOf(injector.getInstance(MigrationHelpers.class).getUserRoleIds());

        final RoleService.Role forwarderRole = roles.get("forwarder system (internal)");
        assertEquals(ForwarderPermissions.ALL, forwarderRole.permissions());
        assertEquals(Set.of(forwarderRole.id(), injector.getInstance(RoleService.class).getReaderRoleObjectId()), users.get("forwarder"));
        final Set<String> managerPermissions = roles.get("forwarders manager").permissions();
        assertTrue(managerPermissions.containsAll(Set.of("users:edit:forwarder", "users:tokencreate:forwarder", "forwarderinputs:changestate")));
        assertEquals(17, managerPermissions.size());

        Host.runMigrations(injector);

        assertEquals(roles, injector.getInstance(RoleService.class).loadAllLowercaseNameMap());
        assertEquals(users, injector.getInstance(MigrationHelpers.class).getUserRoleIds());
    }

    /**
     * Each call takes two new free ports, and TLS stays off unless tls is true, though the
     * certificate and key paths are always set.
     */
    private static Map<String, Object> transportConfig(boolean tls) throws Exception {
        final Map<String, Object> config = new HashMap<>();
        config.put("forwarder_bind_address", "127.0.0.1");
        config.put("forwarder_configuration_port", freePort());
        config.put("forwarder_message_transmission_port", freePort());
        config.put("forwarder_grpc_enable_tls", tls);
        config.put("forwarder_grpc_tls_trust_chain_cert_file", resource("tls/cert.pem"));
        config.put("forwarder_grpc_tls_private_key_file", resource("tls/key.pem"));
        config.put("forwarder_grpc_tls_private_key_file_password", "secret");
        return config;
    }

    private static String resource(String name) throws Exception {
        // Turns a classpath resource into a file path; a missing resource makes getResource return
        // null and this call throw.
        return Path.of(ForwarderTest.class.getClassLoader().getResource(name).toURI()).toString();
    }

    /**
     * Binding port 0 lets the system choose an unused port, which is released on close so the
     * transport can bind it.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Plain mode only needs a TCP connection to succeed; TLS mode has to complete a handshake and
     * then checks the server certificate's subject.
     */
    private static void assertAccepts(int port, boolean tls) throws Exception {
        if (!tls) {
            new Socket("127.0.0.1", port).close();
            return;
        }
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("127.0.0.1", port)) {
            final SSLParameters parameters = socket.getSSLParameters();
            // Offers h2 through ALPN, as a gRPC client over HTTP/2 would.
            parameters.setApplicationProtocols(new String[]{"h2"});
            socket.setSSLParameters(parameters);
            socket.startHandshake();
            // The first peer certificate is the server's own, and it must name CN=localhost.
            assertEquals("CN=localhost", ((X509Certificate) socket.getSession().getPeerCertificates()[0]).getSubjectX500Principal().getName());
        }
    }
}
