/*
 * Finds versioned SQL scripts in classpath folders, runs the ones not yet recorded in
 * galmeren_history, and compares recorded checksums with the scripts still found. Every public
 * entry point builds on two helpers: scripts, which lists and reads the scripts less a set of
 * applied names, and history, which reads the recorded checksums by name. migrate and status pass
 * history's names to scripts, while checkDrift passes none. migrate creates the history table
 * before reading it; history on its own treats a missing table as an empty history.
 */
package org.galmeren.runner;

import java.io.File;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilderFactory;

import org.galmeren.util.Log;

/** Applies the migration scripts on the classpath, recording each in the table galmeren_history. */
public final class StartupMigrations {

    /** How many scripts are not applied yet. */
    public record Status(int pending) {
    }

    /** ${x} takes galmeren.placeholders.x; one without a value stays as it is. */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");

    private StartupMigrations() {
    }

    /** The first {@code jta-data-source}, else {@code non-jta-data-source}, in persistence.xml, or null. */
    public static String persistenceUnitDataSource(ClassLoader loader) throws Exception {
        // A missing persistence.xml gives null rather than an error; jta-data-source is searched
        // for in the whole document before non-jta-data-source is.
        try (InputStream in = loader.getResourceAsStream("META-INF/persistence.xml")) {
            if (in != null) {
                var xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
                for (String tag : List.of("jta-data-source", "non-jta-data-source")) {
                    var found = xml.getElementsByTagName(tag);
                    if (found.getLength() > 0) {
                        return found.item(0).getTextContent().trim();
                    }
                }
            }
        }
        return null;
    }

    /** Only {@code galmeren.migrate-at-startup=false}, in any case, holds migration back. */
    public static boolean migratesAtStartup(Map<String, String> settings) {
        // A missing key yields null, which does not equal "false", so migration is on by default;
        // "False" or "FALSE" turns it off, and any other value leaves it on.
        return !"false".equalsIgnoreCase(settings.get("galmeren.migrate-at-startup"));
    }

    /** Counts the pending scripts; changes nothing, as the gauge calls it on every read. */
    public static Status status(DataSource ds, Map<String, String> settings, ClassLoader loader) {
        try {
            // Any failure, including a folder listing or a file read, is rethrown unchecked,
            // because the gauge reads this through a Supplier, which cannot throw checked
            // exceptions.
            return new Status(scripts(settings, loader, history(ds).keySet()).size());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Says why nothing is migrated, and how much is pending. */
    public static String notMigrating(DataSource ds, Map<String, String> settings, ClassLoader loader) {
        return "galmeren.migrate-at-startup is false; " + status(ds, settings, loader).pending()
                + " migration(s) pending";
    }

    /** Applies the pending scripts, each in a transaction with its history row; returns how many. */
    public static int migrate(DataSource ds, Map<String, String> settings, ClassLoader loader,
            Consumer<String> listeners) throws Exception {
        try (Connection c = ds.getConnection(); Statement st = c.createStatement()) {
            // Created first so that the history read below, and the inserts, find the table on a
            // fresh database.
            st.execute("CREATE TABLE IF NOT EXISTS galmeren_history"
                    + " (version BIGINT, script VARCHAR(255), checksum INT, applied_at TIMESTAMP)");
            // With autocommit off, each script's statements and its history row commit together or
            // roll back together.
            c.setAutoCommit(false);
            Map<String, String> pending = scripts(settings, loader, history(ds).keySet());
            for (Map.Entry<String, String> script : pending.entrySet()) {
                String name = script.getKey();
                // Each ${x} becomes the value of galmeren.placeholders.x; quoteReplacement keeps $
                // and \ in that value literal, and the whole match stays when there is no such
                // setting.
                String sql = PLACEHOLDER.matcher(script.getValue()).replaceAll(m ->
                        Matcher.quoteReplacement(settings.getOrDefault("galmeren.placeholders." + m.group(1),
                                m.group())));
                try (PreparedStatement row = c.prepareStatement(
                        "INSERT INTO galmeren_history VALUES (?, ?, ?, CURRENT_TIMESTAMP)")) {
                    // Splits only at a semicolon that ends a line, so a semicolon followed by more
                    // text on its line does not split; blank pieces, such as the one after the
                    // last semicolon, are skipped.
                    for (String statement : sql.split("(?m);\\s*$")) {
                        if (!statement.isBlank()) {
                            st.execute(statement);
                        }
                    }
                    row.setLong(1, version(name));
                    row.setString(2, name);
                    // The checksum is the hash of the script text before placeholders are
                    // replaced, the same text checkDrift hashes, so changing a placeholder value
                    // is not reported as drift.
                    row.setInt(3, script.getValue().hashCode());
                    row.executeUpdate();
                    c.commit();
                } catch (SQLException e) {
                    // The rollback undoes this script's statements and row; scripts committed
                    // before it stay applied, and the later ones never run.
                    c.rollback();
                    // Unchecked, so that the host logs the message.
                    throw new IllegalStateException("migration " + name + " failed: " + e.getMessage(), e);
                }
                // Listeners hear of a script only after its commit, so a listener that throws
                // leaves this script recorded but stops the scripts after it.
                listeners.accept(name);
                Log.info("applied " + name);
            }
            // Equals the number applied, since any failure has already thrown.
            return pending.size();
        }
    }

    /** Warns of each recorded script that has changed since, or is gone. */
    public static void checkDrift(DataSource ds, Map<String, String> settings, ClassLoader loader,
            String database) throws Exception {
        // The empty set lists every script, applied or not, so each history row can be compared
        // with its file.
        Map<String, String> scripts = scripts(settings, loader, Set.of());
        history(ds).forEach((name, checksum) -> {
            String sql = scripts.get(name);
            // A missing script or a different String.hashCode only logs a warning; nothing stops
            // the start.
            if (sql == null || sql.hashCode() != checksum) {
                Log.warn("drift in database '" + database + "': " + name
                        + (sql == null ? " is no longer found" : " has changed since it was applied"));
            }
        });
    }

    /** The scripts by name, in version order (V2 before V10), less those {@code applied}. */
    private static Map<String, String> scripts(Map<String, String> settings, ClassLoader loader,
            Set<String> applied) throws Exception {
        Map<String, String> out = new TreeMap<>(
                Comparator.comparingLong(StartupMigrations::version).thenComparing(n -> n));
        for (String location : settings.getOrDefault("galmeren.locations", "db/migration").split(",")) {
            // classpath:db/migration, /db/migration/ and db/migration all become db/migration, the
            // form ClassLoader.getResources takes.
            String folder = location.trim().replaceFirst("^classpath:", "").replaceAll("^/|/$", "");
            // Every classpath root that holds the folder is searched; a name found in several
            // places is read from each, and the last one read stays in the map.
            for (URL url : Collections.list(loader.getResources(folder))) {
                for (String name : list(url)) {
                    // Only names shaped like V10__update.sql are taken, and an applied name is
                    // skipped before it is read.
                    if (name.matches("V\\d+__.+\\.sql") && !applied.contains(name)) {
                        try (InputStream in = new URL(url + "/" + name).openStream()) {
                            out.put(name, new String(in.readAllBytes(), StandardCharsets.UTF_8));
                        }
                    }
                }
            }
        }
        return out;
    }

    /** The names in a classpath folder, in a directory or a jar. */
    private static List<String> list(URL folder) throws Exception {
        if (folder.openConnection() instanceof JarURLConnection jar) {
            String prefix = jar.getEntryName() + "/";
            // Cutting off the prefix leaves names relative to the folder, as in the directory
            // case.
            return jar.getJarFile().stream().map(ZipEntry::getName).filter(n -> n.startsWith(prefix))
                    .map(n -> n.substring(prefix.length())).toList();
        }
        // Outside a jar the URL is taken as a file URI, and the directory's entries are listed.
        return List.of(new File(URI.create(folder.toString())).list());
    }

    /** The recorded checksums (String.hashCode) by script; none before the table exists. */
    private static Map<String, Integer> history(DataSource ds) throws SQLException {
        Map<String, Integer> out = new HashMap<>();
        try (Connection c = ds.getConnection(); Statement st = c.createStatement()) {
            ResultSet rows;
            try {
                // A failing query, as when the table does not exist yet, reads as an empty
                // history, so status counts every script as pending on a fresh database.
                rows = st.executeQuery("SELECT script, checksum FROM galmeren_history");
            } catch (SQLException e) {
                return out;
            }
            while (rows.next()) {
                out.put(rows.getString(1), rows.getInt(2));
            }
        }
        return out;
    }

    private static long version(String script) {
        // The digits between V and the first __, e.g. V10__update.sql gives 10; the name pattern
        // checked in scripts ensures they are there.
        return Long.parseLong(script.substring(1, script.indexOf("__")));
    }
}
