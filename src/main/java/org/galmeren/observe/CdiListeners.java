/*
 * Connects the migration runner to CDI. find turns each applied script name into calls on every
 * MigrationListener bean, and pendingGauge publishes a supplier of the pending count as a gauge in
 * the application metric registry, but only when metrics are switched on. Both look beans up
 * through CDI.current() when they are used, so a CDI container must be running when the returned
 * consumer is called or the gauge is registered.
 */
package org.galmeren.observe;

import jakarta.enterprise.inject.spi.CDI;
import jakarta.enterprise.util.AnnotationLiteral;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.microprofile.metrics.MetricRegistry;
import org.eclipse.microprofile.metrics.Tag;
import org.eclipse.microprofile.metrics.annotation.RegistryType;

/** Joins the migrations to CDI: the {@link MigrationListener} beans and the pending gauge. */
public final class CdiListeners {

    /** The registry producers fail on an unqualified select. */
    private static final class Application extends AnnotationLiteral<RegistryType> implements RegistryType {
        @Override
        public MetricRegistry.Type type() {
            return MetricRegistry.Type.APPLICATION;
        }
    }

    private CdiListeners() {
    }

    /** Tells the listener beans of each script applied to {@code database}. */
    public static Consumer<String> find(Map<String, String> settings, ClassLoader loader, String database) {
        // The listener beans are selected again for each script, so every bean in scope at that
        // moment is called; a listener that throws stops the rest, and the exception reaches the
        // caller.
        return s -> CDI.current().select(MigrationListener.class).forEach(l -> l.migrated(database, s));
    }

    /** With {@code galmeren.metrics.enabled=true}, registers the gauge of pending migrations. */
    public static void pendingGauge(Map<String, String> settings, ClassLoader loader,
            Supplier<Integer> pending, String database) {
        // Any casing of true turns metrics on, e.g. TRUE; a missing key gives null, which
        // equalsIgnoreCase treats as no match, so no registry is looked up at all.
        if ("true".equalsIgnoreCase(settings.get("galmeren.metrics.enabled"))) {
            // The gauge keeps the supplier, so every read recounts; the database tag keeps one
            // gauge per database under the same name.
            registry().gauge("galmeren.migrations.pending", pending, new Tag("database", database));
        }
    }

    /** Payara enables metrics only for an application with a class that names MetricRegistry so. */
    private static MetricRegistry registry() {
        return CDI.current().select(MetricRegistry.class, new Application()).get();
    }
}
