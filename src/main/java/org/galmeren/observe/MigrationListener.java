package org.galmeren.observe;

/** Implemented by an application's CDI beans to be told of each migration script applied at startup. */
public interface MigrationListener {

    /** Called once {@code script} is applied to {@code database} and committed. */
    void migrated(String database, String script);
}
