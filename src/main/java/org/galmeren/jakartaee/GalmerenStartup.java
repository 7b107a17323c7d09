package org.galmeren.jakartaee;

import jakarta.annotation.Priority;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.Initialized;
import jakarta.enterprise.event.Observes;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.galmeren.observe.CdiListeners;
import org.galmeren.runner.Databases;
import org.galmeren.runner.StartupMigrations;
import org.galmeren.util.Log;

/**
 * Applies migrations when the application scope is initialized. The default
 * data source to migrate is named explicitly, by its JNDI name, or found from
 * the JPA {@code persistence.xml}; further databases are configured under
 * {@code galmeren.databases.*}.
 */
@ApplicationScoped
public class GalmerenStartup {

    private static final Logger LOG = Logger.getLogger("org.galmeren");

    /** Setting names that can also be given as {@code GALMEREN_*} environment variables. */
    private static final List<String> KEYS = List.of(
            "enabled", "datasource", "locations", "java-package", "env", "resume",
            "lock-timeout", "table-lock-timeout", "schemas", "metrics.enabled", "tracing.enabled",
            "migrate-at-startup");

    /** Routes migration events to {@code java.util.logging}. */
    private static final class JulSink implements Log.Sink {
        @Override
        public void debug(String m) {
            LOG.log(Level.FINE, "Galmeren: {0}", m);
        }

        @Override
        public void info(String m) {
            LOG.info("Galmeren: " + m);
        }

        @Override
        public void warn(String m) {
            LOG.warning("Galmeren: " + m);
        }

        @Override
        public void error(String m) {
            LOG.severe("Galmeren: " + m);
        }
    }

    /**
     * Priority 0 makes this observer run before observers of the same event with larger priority
     * values.
     */
    void onStart(@Observes @Priority(0)
            @Initialized(ApplicationScoped.class) Object ignored) throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Map<String, String> settings = settings(loader, System.getenv(), System.getProperties());
        // Only the value "false", in any case, disables migration; a missing key or any other
        // value keeps it enabled.
        if ("false".equalsIgnoreCase(settings.get("galmeren.enabled"))) {
            return;
        }

        // The default data source, named explicitly or found from persistence.xml.
        String name = settings.get("galmeren.datasource");
        // A blank name counts as unset and falls back to persistence.xml.
        if (name == null || name.isBlank()) {
            name = StartupMigrations.persistenceUnitDataSource(loader);
        }
        if (name == null) {
            LOG.warning("Galmeren: no data source to migrate. Set galmeren.datasource to its"
                    + " JNDI name, or name one in persistence.xml. Migrations were not applied.");
        } else {
            migrate("default", name, settings, loader);
        }

        // Then every additional database under galmeren.databases.*
        for (String database : Databases.names(settings)) {
            // Additional databases run after the default one; an exception from any of them stops
            // the rest and propagates out of the observer.
            migrate(database, Databases.dataSource(database, settings), settings, loader);
        }
    }

    /**
     * Migrates one data source, or reports why it is not migrated at startup,
     * then checks it for drift.
     */
    private static void migrate(String database, String name, Map<String, String> all,
            ClassLoader loader) throws Exception {
        Map<String, String> settings = Databases.settings(database, all);
        String prefix = "default".equals(database) ? "Galmeren: " : "Galmeren (" + database + "): ";
        DataSource ds;
        try {
            ds = lookup(name);
        } catch (NamingException | RuntimeException e) {
            // The hint names the key for this database: galmeren.datasource for the default,
            // galmeren.databases.<name>.datasource otherwise.
            throw new IllegalStateException(prefix + "no data source with the JNDI name '" + name + "'"
                    + " (" + e + "). Set galmeren." + ("default".equals(database) ? "" : "databases." + database + ".")
                    + "datasource to its JNDI name.", e);
        }
        // The pending gauge is registered before the migrate-at-startup setting is consulted, so
        // it exists either way.
        CdiListeners.pendingGauge(settings, loader,
                () -> StartupMigrations.status(ds, settings, loader).pending(), database);
        // The sink is swapped only around migration and drift checks, and the finally block
        // restores the previous one even when either throws.
        Log.Sink previous = Log.setSink(new JulSink());
        try {
            if (!StartupMigrations.migratesAtStartup(settings)) {
                LOG.info(prefix + StartupMigrations.notMigrating(ds, settings, loader));
            } else {
                int applied = StartupMigrations.migrate(ds, settings, loader,
                        CdiListeners.find(settings, loader, database));
                LOG.info(prefix + (applied == 0
                        ? "schema is up to date"
                        : "applied " + applied + " migration(s) to data source '" + name + "'"));
            }
            // Check the schema for drift.
            StartupMigrations.checkDrift(ds, settings, loader, database);
        } finally {
            Log.setSink(previous);
        }
    }

    /**
     * Resolves the data source by JNDI name. A name starting with {@code java:}
     * is looked up as-is (it may be outside {@code java:comp}); otherwise we
     * try it directly and then under {@code java:comp/env/}.
     */
    static DataSource lookup(String name) throws NamingException {
        InitialContext ctx = new InitialContext();
        try {
            return (DataSource) ctx.lookup(name);
        } catch (NamingException e) {
            // Names already under java: are not retried with the env prefix.
            if (name.startsWith("java:")) {
                throw e;
            }
            // "jdbc/app" is retried as "java:comp/env/jdbc/app"; if that also fails, its
            // NamingException is thrown, not the first one.
            return (DataSource) ctx.lookup("java:comp/env/" + name);
        }
    }

    /**
     * Reads the settings from several sources, each later one overriding the
     * earlier ones: a {@code galmeren.properties} classpath resource; MicroProfile
     * Config ({@code galmeren.*} keys from any configured source); {@code GALMEREN_*}
     * environment variables (e.g. {@code GALMEREN_DATASOURCE}); then
     * {@code galmeren.*} system properties.
     */
    static Map<String, String> settings(ClassLoader loader, Map<String, String> env, Properties sys) {
        // Later sources overwrite earlier ones by key, so the last source that sets a key decides
        // its value.
        Map<String, String> out = new LinkedHashMap<>();
        // Lowest precedence: a galmeren.properties classpath resource.
        try (InputStream in = loader.getResourceAsStream("galmeren.properties")) {
            if (in != null) {
                Properties file = new Properties();
                file.load(in);
                // Keys without the galmeren. prefix are ignored, as for system properties.
                file.stringPropertyNames().stream().filter(k -> k.startsWith("galmeren."))
                        .forEach(k -> out.put(k, file.getProperty(k)));
            }
        } catch (IOException e) {
            // An unreadable file is skipped; the later sources are still read.
            LOG.warning("Galmeren: could not read galmeren.properties: " + e.getMessage());
        }
        // MicroProfile Config (reflectively, so the runner needn't depend on it):
        // any galmeren.* value from any configured source (application.properties, ...).
        out.putAll(microProfileConfig(loader));
        // GALMEREN_* environment variables (e.g. GALMEREN_DATASOURCE) — a container-friendly format.
        for (String key : KEYS) {
            // Each setting name is upper-cased and its '-' and '.' become '_', so "lock-timeout"
            // is read from GALMEREN_LOCK_TIMEOUT and "table-lock-timeout" from
            // GALMEREN_TABLE_LOCK_TIMEOUT.
            String envVar = "GALMEREN_" + key.toUpperCase(Locale.ROOT).replace('-', '_').replace('.', '_');
            String value = env.get(envVar);
            if (value != null) {
                // GALMEREN_METRICS_ENABLED=true sets galmeren.metrics.enabled; GALMEREN_ENV sets galmeren.env.
                out.put("galmeren." + key, value);
            }
        }
        // GALMEREN_PLACEHOLDERS_<NAME> entries become galmeren.placeholders.<name>.
        env.forEach((k, v) -> {
            if (k.startsWith("GALMEREN_PLACEHOLDERS_")) {
                // Only lower-casing is applied; underscores stay, so GALMEREN_PLACEHOLDERS_APP_USER
                // sets galmeren.placeholders.app_user. Two variables differing only in case map to
                // one key, and the one visited last wins.
                String name = k.substring("GALMEREN_PLACEHOLDERS_".length()).toLowerCase(Locale.ROOT);
                out.put("galmeren.placeholders." + name, v);
            }
        });
        // Highest precedence: galmeren.* system properties.
        sys.stringPropertyNames().stream().filter(k -> k.startsWith("galmeren."))
                .forEach(k -> out.put(k, sys.getProperty(k)));
        return out;
    }

    /**
     * Reads {@code galmeren.*} values from MicroProfile Config, if it is on the
     * classpath (the {@code org.eclipse.microprofile.config} {@code ConfigProvider}
     * and {@code Config}). Done reflectively so this runtime has no hard dependency
     * on MicroProfile Config; returns an empty map when it is absent.
     */
    private static Map<String, String> microProfileConfig(ClassLoader loader) {
        Map<String, String> out = new LinkedHashMap<>();
        Class<?> providerClass;
        try {
            providerClass = Class.forName("org.eclipse.microprofile.config.ConfigProvider", true, loader);
        } catch (ClassNotFoundException e) {
            return out; // MicroProfile Config is not present
        }
        try {
            // getConfig is static, hence the null target.
            Object config = providerClass.getMethod("getConfig").invoke(null);
            Class<?> configClass = config.getClass();
            Iterable<?> names = (Iterable<?>) configClass.getMethod("getPropertyNames").invoke(config);
            Method getOptional = configClass.getMethod("getOptionalValue", String.class, Class.class);
            for (Object name : names) {
                String key = String.valueOf(name);
                if (key.startsWith("galmeren.")) {
                    Optional<?> value = (Optional<?>) getOptional.invoke(config, key, String.class);
                    value.ifPresent(v -> out.put(key, String.valueOf(v)));
                }
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Fall back to the other sources rather than fail startup.
            LOG.fine("Galmeren: MicroProfile Config not read: " + e);
        }
        return out;
    }
}
