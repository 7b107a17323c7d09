/*
 * Reads the additional databases out of the flat settings map. names finds them from the shape of
 * the keys, dataSource picks each one's data source name, and settings builds the view a
 * database's migration uses, in which its own keys replace the shared galmeren.* ones.
 */
package org.galmeren.runner;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** The additional databases, configured under {@code galmeren.databases.<name>.<setting>}. */
public final class Databases {

    private static final String PREFIX = "galmeren.databases.";

    private Databases() {
    }

    /** Their names, each once, in alphabetical order. */
    public static Set<String> names(Map<String, String> settings) {
        Set<String> names = new TreeSet<>();
        for (String key : settings.keySet()) {
            // A name needs at least one setting after it: galmeren.databases.reports.locations
            // yields reports, while galmeren.databases.reports alone does not match.
            if (key.matches("galmeren\\.databases\\.[^.]+\\..+")) {
                names.add(key.split("\\.")[2]);
            }
        }
        return names;
    }

    /** Its {@code galmeren.databases.<database>.datasource}, or null. */
    public static String dataSource(String database, Map<String, String> settings) {
        return settings.get(PREFIX + database + ".datasource");
    }

    /** The shared settings, overridden by the database's own; the default database has the shared ones. */
    public static Map<String, String> settings(String database, Map<String, String> all) {
        if ("default".equals(database)) {
            return all;
        }
        // The copy leaves the caller's map unchanged; e.g.
        // galmeren.databases.reports.locations=db/reports becomes galmeren.locations=db/reports
        // here, replacing the shared value.
        Map<String, String> out = new HashMap<>(all);
        String own = PREFIX + database + ".";
        all.forEach((k, v) -> {
            if (k.startsWith(own)) {
                out.put("galmeren." + k.substring(own.length()), v);
            }
        });
        return out;
    }
}
