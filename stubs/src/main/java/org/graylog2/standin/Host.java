// Stand-in for the host server's program: loads the plug-ins, runs their migrations and serves their REST resources.
package org.graylog2.standin;

import com.google.common.eventbus.EventBus;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.TypeLiteral;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Set;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.DynamicFeature;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.graylog2.migrations.Migration;
import org.graylog2.plugin.lifecycles.Lifecycle;
import org.graylog2.plugin.rest.PluginRestResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Host {
    private static final Logger LOG = LoggerFactory.getLogger(Host.class);

    public static void main(String[] args) throws Exception {
        final Properties settings = settings(args.length > 0 ? Path.of(args[0]) : null);
        final Injector injector = createInjector(settings);
        runMigrations(injector);
        final HttpServer server = serve(injector, settings.getProperty("http_bind_address"));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            LOG.info("Shutting down");
            injector.getInstance(EventBus.class).post(Lifecycle.HALTING);
            server.shutdownNow();
        }));
        LOG.info("Serving on http://{}/api", settings.getProperty("http_bind_address"));
        Thread.currentThread().join();
    }

    /**
     * The defaults of host.properties, overridden by the given file when there is one.
     */
    public static Properties settings(Path file) throws IOException {
        final Properties settings = new Properties();
        try (InputStream defaults = Host.class.getResourceAsStream("/host.properties")) {
            settings.load(defaults);
        }
        if (file != null) {
            try (Reader reader = Files.newBufferedReader(file)) {
                settings.load(reader);
            }
        }
        return settings;
    }

    public static Injector createInjector(Properties settings) {
        final List<Module> modules = new ArrayList<>();
        modules.add(new HostModule(settings));
        ServiceLoader.load(Module.class).forEach(modules::add);
        return Guice.createInjector(modules);
    }

    public static void runMigrations(Injector injector) {
        injector.getInstance(Key.get(new TypeLiteral<Set<Migration>>() {})).stream()
                .sorted(Comparator.comparing(Migration::createdAt))
                .forEach(migration -> {
                    LOG.info("Running migration {}", migration.getClass().getSimpleName());
                    migration.upgrade();
                });
    }

    public static HttpServer serve(Injector injector, String bindAddress) {
        final ResourceConfig config = new ResourceConfig(MultiPartFeature.class, JacksonFeature.class, MessageExceptionMapper.class);
        config.register(injector.getInstance(HostResource.class));
        injector.getInstance(Key.get(new TypeLiteral<Set<PluginRestResource>>() {})).forEach(config::register);
        injector.getInstance(Key.get(new TypeLiteral<Set<DynamicFeature>>() {})).forEach(config::register);
        return GrizzlyHttpServerFactory.createHttpServer(URI.create("http://" + bindAddress + "/api/"), config);
    }

    /**
     * Answers an error with its message as the body.
     */
    public static class MessageExceptionMapper implements ExceptionMapper<WebApplicationException> {
        @Override
        public Response toResponse(WebApplicationException e) {
            // Answers in plain text; the server's mapper answers with a JSON error object holding
            // the message.
            return Response.status(e.getResponse().getStatus()).entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build();
        }
    }
}
