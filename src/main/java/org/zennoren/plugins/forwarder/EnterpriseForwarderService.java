/*
 * Runs the forwarder's two gRPC servers as a Guava idle service. startUp builds one set of
 * credentials, TLS from the key files or plaintext, then starts a Netty server on the bind address
 * for the configuration port and another for the message transmission port. Both servers share the
 * inbound size limit and are kept in the shared servers list. shutDown drains them with a timeout,
 * and shutDownNow stops them at once. Instances come only from the nested Factory, since the
 * constructor is private.
 */
package org.zennoren.plugins.forwarder;

import com.github.joschi.jadconfig.util.Duration;
import com.github.joschi.jadconfig.util.Size;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.AbstractIdleService;

import io.grpc.InsecureServerCredentials;
import io.grpc.Server;
import io.grpc.ServerCredentials;
import io.grpc.TlsServerCredentials;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The forwarder's two gRPC servers on the bind address: one on the configuration port, one on the
 * message transmission port.
 */
public class EnterpriseForwarderService extends AbstractIdleService {
    private final String bindAddress;
    private final int configurationPort;
    private final int messageTransmissionPort;
    private final boolean tlsEnabled;
    private final File tlsCertChain;
    private final File tlsPrivateKey;
    private final String tlsPrivateKeyPassword;
    private final Duration gracefulShutdownTimeout;
    private final Size maxMessageSize;
    /**
     * startUp fills this list, and shutDown and shutDownNow read it, possibly on other threads;
     * copy-on-write lets them iterate without locking.
     */
    private final List<Server> servers = new CopyOnWriteArrayList<>();

    private EnterpriseForwarderService(String bindAddress, int configurationPort, int messageTransmissionPort,
                                       boolean tlsEnabled, File tlsCertChain, File tlsPrivateKey, String tlsPrivateKeyPassword,
                                       Duration gracefulShutdownTimeout, Size maxMessageSize) {
        this.bindAddress = bindAddress;
        this.configurationPort = configurationPort;
        this.messageTransmissionPort = messageTransmissionPort;
        this.tlsEnabled = tlsEnabled;
        this.tlsCertChain = tlsCertChain;
        this.tlsPrivateKey = tlsPrivateKey;
        this.tlsPrivateKeyPassword = tlsPrivateKeyPassword;
        this.gracefulShutdownTimeout = gracefulShutdownTimeout;
        this.maxMessageSize = maxMessageSize;
    }

    @Override
    protected void startUp() throws IOException {
        // With TLS, the certificate chain and private key files build the credentials. emptyToNull
        // turns an empty password into null, which gRPC reads as an unencrypted key.
        final ServerCredentials credentials = tlsEnabled
                ? TlsServerCredentials.newBuilder().keyManager(tlsCertChain, tlsPrivateKey, Strings.emptyToNull(tlsPrivateKeyPassword)).build()
                : InsecureServerCredentials.create();
        // The configuration server starts first. If the second server fails to start, the first is
        // already running and in the list, so shutDown still stops it; equal ports make the second
        // bind fail.
        for (int port : List.of(configurationPort, messageTransmissionPort)) {
            // Math.toIntExact throws ArithmeticException for a size above Integer.MAX_VALUE bytes,
            // which aborts startUp instead of silently truncating the limit.
            servers.add(NettyServerBuilder.forAddress(new InetSocketAddress(bindAddress, port), credentials)
                    .maxInboundMessageSize(Math.toIntExact(maxMessageSize.toBytes()))
                    .build()
                    .start());
        }
    }

    /**
     * Waits up to the graceful shutdown timeout for each server, then forces it down.
     */
    @Override
    protected void shutDown() throws InterruptedException {
        // shutdown() is called on every server before any wait, so they drain in parallel. Each
        // await can still take the full timeout, so with 10 seconds the whole stop can take up to
        // 20.
        servers.forEach(Server::shutdown);
        for (Server server : servers) {
            // A server still running after its wait is forced down with shutdownNow, cancelling
            // its in-flight calls.
            if (!server.awaitTermination(gracefulShutdownTimeout.toMilliseconds(), TimeUnit.MILLISECONDS)) {
                server.shutdownNow();
            }
        }
    }

    /**
     * Forces every started server down without waiting and without going through the service's
     * stop lifecycle.
     */
    public void shutDownNow() {
        servers.forEach(Server::shutdownNow);
    }

    /**
     * A plain factory that only forwards its arguments to the private constructor; it has no
     * injected parameters.
     */
    public static class Factory {
        public EnterpriseForwarderService create(String bindAddress, int configurationPort, int messageTransmissionPort,
                                                 boolean tlsEnabled, File tlsCertChain, File tlsPrivateKey, String tlsPrivateKeyPassword,
                                                 Duration gracefulShutdownTimeout, Size maxMessageSize) {
            return new EnterpriseForwarderService(bindAddress, configurationPort, messageTransmissionPort, tlsEnabled,
                    tlsCertChain, tlsPrivateKey, tlsPrivateKeyPassword, gracefulShutdownTimeout, maxMessageSize);
        }
    }
}
