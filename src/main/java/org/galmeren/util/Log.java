/*
 * Routes the runner's messages to one replaceable sink shared by all threads. The volatile field
 * means that threads logging after a swap see the new sink, and the default methods let a sink
 * implement only info.
 */
package org.galmeren.util;

/** The runner's log: each message goes to the current {@link Sink}, which a host may swap. */
public final class Log {

    /** Receives the messages; unless overridden, details are dropped and problems go to info. */
    public interface Sink {
        void info(String m);

        default void debug(String m) {
        }

        default void warn(String m) {
            // A sink that overrides only info still gets warnings, marked by this prefix.
            info("WARNING: " + m);
        }

        default void error(String m) {
            info("ERROR: " + m);
        }
    }

    /** Until a host installs its own sink, messages go to standard error. */
    private static volatile Sink sink = m -> System.err.println("Galmeren: " + m);

    private Log() {
    }

    /** Installs {@code next} and returns the sink it replaces, for the caller to restore. */
    public static Sink setSink(Sink next) {
        Sink previous = sink;
        sink = next;
        return previous;
    }

    /** Logs progress. */
    public static void info(String m) {
        sink.info(m);
    }

    /** Logs a problem that does not stop the work. */
    public static void warn(String m) {
        sink.warn(m);
    }
}
