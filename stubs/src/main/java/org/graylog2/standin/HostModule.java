// Stand-in for the host server's own bindings.
package org.graylog2.standin;

import com.codahale.metrics.MetricRegistry;
import com.google.common.eventbus.EventBus;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.TypeLiteral;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;
import com.mongodb.ConnectionString;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;
import java.util.Properties;
import java.util.UUID;

import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.container.DynamicFeature;

import org.graylog2.indexer.ranges.CreateNewSingleIndexRangeJob;
import org.graylog2.migrations.Migration;
import org.graylog2.plugin.ServerStatus;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.plugin.security.PluginPermissions;
import org.graylog2.plugin.system.NodeId;

public class HostModule extends AbstractModule {
    private final Properties settings;

    public HostModule(Properties settings) {
        this.settings = settings;
    }

    @Override
    protected void configure() {
        Names.bindProperties(binder(), settings);
        bind(EventBus.class).toInstance(new EventBus());
        // A new random id on each start; the server keeps its node id in a file across restarts.
        bind(NodeId.class).toInstance(new NodeId(UUID.randomUUID().toString()));
        bind(ServerStatus.class).toInstance(new ServerStatus());
        bind(MetricRegistry.class).toInstance(new MetricRegistry());
        install(new FactoryModuleBuilder().build(CreateNewSingleIndexRangeJob.Factory.class));

        Multibinder.newSetBinder(binder(), PluginRestResource.class);
        Multibinder.newSetBinder(binder(), Migration.class);
        Multibinder.newSetBinder(binder(), PluginPermissions.class);
        Multibinder.newSetBinder(binder(), DynamicFeature.class);
        MapBinder.newMapBinder(binder(), new TypeLiteral<String>() {}, new TypeLiteral<MessageInput.Factory<?>>() {});
    }

    @Provides
    @Singleton
    MongoDatabase mongoDatabase(@Named("mongodb_uri") String mongodbUri) {
        String uri = mongodbUri;
        // An empty mongodb_uri starts an in-memory MongoDB-compatible server on a local port for
        // this process, which the server never does.
        if (uri.isEmpty()) {
            final MongoServer server = new MongoServer(new MemoryBackend());
            final InetSocketAddress address = server.bind();
            Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
            uri = "mongodb://" + address.getHostString() + ":" + address.getPort();
        }
        final String database = new ConnectionString(uri).getDatabase();
        return MongoClients.create(uri).getDatabase(database == null ? "logserver" : database);
    }
}
