/*
 * Registers the forwarder with Guice. It generates the input and transport factories, exposes the
 * input factory in the MessageInput.Factory map under the input class's name, and adds two
 * migrations to the migration set. It also binds the named defaults the gRPC servers use: a
 * 10-second graceful shutdown timeout and a 128-megabyte maximum message size.
 */
package org.zennoren.plugins.forwarder;

import com.github.joschi.jadconfig.util.Duration;
import com.github.joschi.jadconfig.util.Size;
import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;

import org.zennoren.plugins.forwarder.input.ForwarderServiceInput;
import org.zennoren.plugins.forwarder.input.ForwarderServiceTransport;
import org.zennoren.plugins.forwarder.migrations.V20200918000000_AddForwarderUser;
import org.zennoren.plugins.forwarder.migrations.V20201124140000_AddForwarderManagerRole;
import org.graylog2.migrations.Migration;
import org.graylog2.plugin.inputs.MessageInput;

public class ForwarderModule extends AbstractModule {
    @Override
    protected void configure() {
        install(new FactoryModuleBuilder().build(ForwarderServiceInput.Factory.class));
        install(new FactoryModuleBuilder().build(ForwarderServiceTransport.Factory.class));
        // The map key is ForwarderServiceInput's fully qualified class name, so a lookup by that
        // type string finds this factory.
        MapBinder.newMapBinder(binder(), new TypeLiteral<String>() {}, new TypeLiteral<MessageInput.Factory<?>>() {})
                .addBinding(ForwarderServiceInput.class.getName()).to(ForwarderServiceInput.Factory.class);

        // Migrations go into a set that other modules also contribute to; each listed class is
        // bound by type.
        final Multibinder<Migration> migrations = Multibinder.newSetBinder(binder(), Migration.class);
        migrations.addBinding().to(V20200918000000_AddForwarderUser.class);
        migrations.addBinding().to(V20201124140000_AddForwarderManagerRole.class);

        // These bind fixed instances under names; a conflicting binding for the same name and type
        // in another module makes injector creation fail.
        bind(Duration.class).annotatedWith(Names.named("forwarder_grpc_graceful_shutdown_timeout")).toInstance(Duration.seconds(10));
        bind(Size.class).annotatedWith(Names.named("forwarder_grpc_max_message_size")).toInstance(Size.megabytes(128));
    }
}
