/*
 * Reads javax.net.debug once at class load, lower-cased, and gates each tracer on it. An option is
 * on when that value is non-empty and contains either "all" or the option as a substring, so
 * option "ssl" is also on for the value "sslhandshake". getInstance returns a prefixed tracer or
 * null, so callers must null-check before printing. The static log and trace methods print
 * unprefixed lines to standard output when the level is at most traceLevel and any option is set.
 */
package com.ibm.jsse2;

import java.io.PrintStream;
import java.util.Locale;

/**
 * Tracing switched on by the system property javax.net.debug, whose value
 * lists the options to trace ("all" traces every one of them).
 */
public class Debug {

    public static final int INFO = 1;

    /**
     * Public and mutable; with the default INFO, only messages of level 1 or lower pass log.
     */
    public static int traceLevel = INFO;

    public static final PrintStream out = System.out;

    private static final String options =
            System.getProperty("javax.net.debug", "").toLowerCase(Locale.ENGLISH);

    private final String prefix;

    private Debug(String prefix) {
        this.prefix = prefix;
    }

    public static Debug getInstance(String option) {
        return getInstance(option, option);
    }

    public static Debug getInstance(String option, String prefix) {
        return isOn(option) ? new Debug(prefix) : null;
    }

    public static Debug getTracer(String option) {
        return getInstance(option);
    }

    public static boolean isOn(String option) {
        return options.length() > 0
                && (options.contains("all") || options.contains(option.toLowerCase(Locale.ENGLISH)));
    }

    public static boolean isEnabled(String option) {
        return isOn(option);
    }

    public static boolean getBooleanProperty(String name, boolean defaultValue) {
        String value = System.getProperty(name);
        // Anything but a case-insensitive "true", such as "yes", gives false; only an unset
        // property yields the default.
        return value == null ? defaultValue : value.equalsIgnoreCase("true");
    }

    public void println(String message) {
        out.println(prefix + ": " + message);
    }

    public static void println(PrintStream stream, String message) {
        stream.println(message);
    }

    public static void print(PrintStream stream, String message) {
        stream.print(message);
    }

    public static void log(int level, String message) {
        if (level <= traceLevel && options.length() > 0) {
            out.println(message);
        }
    }

    public static void trace(int level, String message) {
        log(level, message);
    }
}
