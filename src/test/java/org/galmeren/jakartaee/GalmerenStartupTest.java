/*
 * Runs GalmerenStartup in a Weld SE container against in-memory H2 databases bound in JNDI, and
 * checks the outcome through SQL, the captured log, listener calls and the gauge. Each test clears
 * the galmeren.* system properties and creates a new app database, so settings and schema from one
 * test do not reach the next. start initializes and closes a container, which runs the startup
 * once.
 */
package org.galmeren.jakartaee;

import static org.junit.jupiter.api.Assertions.*;

import io.smallrye.metrics.MetricRegistryProducer;
import io.smallrye.metrics.SharedMetricRegistries;
import jakarta.enterprise.inject.se.SeContainerInitializer;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.eclipse.microprofile.metrics.MetricID;
import org.eclipse.microprofile.metrics.Tag;
import org.galmeren.observe.MigrationListener;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Starts GalmerenStartup in Weld SE, its default data source jdbc/app named in persistence.xml. */
class GalmerenStartupTest {

    /** A listener bean. */
    public static class Recorder implements MigrationListener {
        /**
         * Static so it keeps what the instances the container creates record; it is never reset
         * between tests.
         */
        static String seen = "";

        @Override
        public void migrated(String database, String script) {
            seen += database + ":" + script + " ";
        }
    }

    private DataSource app;

    @BeforeEach
    void setUp() throws Exception {
        // Settings reach the startup through system properties, so leftovers from an earlier test
        // are removed first.
        System.getProperties().keySet().removeIf(k -> k.toString().startsWith("galmeren."));
        app = h2("app");
    }

    private static DataSource h2(String name) throws Exception {
        JdbcDataSource ds = new JdbcDataSource();
        // A random name gives each data source a fresh database, and DB_CLOSE_DELAY=-1 keeps it
        // alive after its last connection closes, across the starts within one test.
        ds.setURL("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
        // rebind replaces a binding left by an earlier test under the same name.
        new InitialContext().rebind("java:comp/env/jdbc/" + name, ds);
        return ds;
    }

    private static String sql(DataSource ds, String sql) throws Exception {
        try (Connection c = ds.getConnection(); Statement st = c.createStatement()) {
            // Returns the first column of the first row, or null for an update or an empty result.
            ResultSet rs = st.execute(sql) ? st.getResultSet() : null;
            return rs != null && rs.next() ? rs.getString(1) : null;
        }
    }

    /** Returns what was logged. */
    private static String start(Class<?>... beans) {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // A handler on the root logger captures every JDK logging record made during the start,
        // and it is removed again afterwards.
        StreamHandler handler = new StreamHandler(log, new SimpleFormatter());
        Logger.getLogger("").addHandler(handler);
        try {
            // With discovery off, the only beans are GalmerenStartup and those passed in, so the
            // registry producer and Recorder exist only in the test that adds them.
            SeContainerInitializer.newInstance().disableDiscovery().addBeanClasses(GalmerenStartup.class)
                    .addBeanClasses(beans).initialize().close();
        } finally {
            handler.close();
            Logger.getLogger("").removeHandler(handler);
        }
        return log.toString();
    }

    @Test
    void migratesTheDefaultDataSourceOnceAndWarnsOfDrift() throws Exception {
        // No metrics registry here: a gauge registered unasked would fail the start.
        start();
        // V10 runs after V2, so it updates the row that V2 inserted.
        assertEquals("10hello world", sql(app, "SELECT id || text FROM greeting"));
        // Zeroing V2's checksum and recording a V9 that has no file provokes both kinds of drift
        // warning on the second start, which has nothing to apply.
        sql(app, "UPDATE galmeren_history SET checksum = 0 WHERE version = 2");
        sql(app, "INSERT INTO galmeren_history VALUES (9, 'V9__gone.sql', 0, CURRENT_TIMESTAMP)");
        String log = start();
        assertTrue(log.contains("schema is up to date") && log.contains("V2__insert.sql has changed")
                && log.contains("V9__gone.sql is no longer found"), log);
    }

    @Test
    void appliesNothingWhenHeldBackAndStopsAtAFailingScript() throws Exception {
        System.setProperty("galmeren.locations", "db/migration, classpath:db/broken");
        // Mixed case still holds migration back; the four pending scripts are V1, V2, V3 and V10
        // from the two locations.
        System.setProperty("galmeren.migrate-at-startup", "False");
        assertTrue(start().contains("false; 4 migration(s) pending"));
        System.clearProperty("galmeren.migrate-at-startup");
        // This start applies V1 and V2, then fails at V3, and the exception reaches the caller.
        Exception e = assertThrows(Exception.class, GalmerenStartupTest::start);
        assertTrue(e.getMessage().contains("migration V3__broken.sql failed"));
        // V1 and V2 stay; V3's insert is undone and V10 never runs.
        assertEquals("1hello world", sql(app, "SELECT LISTAGG(id || text) FROM greeting"));
    }

    @Test
    void migratesEachAdditionalDatabaseFromItsOwnLocations() throws Exception {
        DataSource reports = h2("reports");
        // The reports database names its own data source and locations, so its history should list
        // only the script from db/reports.
        System.setProperty("galmeren.databases.reports.datasource", "jdbc/reports");
        System.setProperty("galmeren.databases.reports.locations", "db/reports");
        start();
        assertEquals("V1__report.sql", sql(reports, "SELECT LISTAGG(script) FROM galmeren_history"));
        // A database with locations but no datasource must stop the start with a message naming
        // the missing setting.
        System.setProperty("galmeren.databases.audit.locations", "db/reports");
        Exception e = assertThrows(Exception.class, GalmerenStartupTest::start);
        assertTrue(e.getMessage().contains("Set galmeren.databases.audit.datasource"));
    }

    @Test
    void tellsListenersAndPublishesThePendingGauge() throws Exception {
        System.setProperty("galmeren.metrics.enabled", "TRUE");
        // MetricRegistryProducer supplies the registry that pendingGauge looks up; without it,
        // enabling metrics would fail the start.
        start(Recorder.class, MetricRegistryProducer.class);
        assertEquals("default:V1__create.sql default:V2__insert.sql default:V10__update.sql ", Recorder.seen);
        var gauge = SharedMetricRegistries.getOrCreate("application")
                .getGauge(new MetricID("galmeren.migrations.pending", new Tag("database", "default")));
        // The gauge recounts on every read: 0 after the start, then 1 once V10's history row is
        // deleted.
        assertEquals(0, gauge.getValue());
        sql(app, "DELETE FROM galmeren_history WHERE version = 10");
        assertEquals(1, gauge.getValue());
    }
}
