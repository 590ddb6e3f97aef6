/*
 * Formats log text and sets the level of the library's single logger, named TSLocationManager.
 * header, boxRow, warn and error only build strings, and callers pass them to logger.
 */
package com.dorbefen.locationmanager.logger;

import ch.qos.logback.classic.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TSLog {
    private static final String BOX_LINE = "╔═════════════════════════════════════════════";

    public static final Logger logger = LoggerFactory.getLogger("TSLocationManager");

    // Days of log history the app keeps (Settings.maxHistory).
    private static int maxHistory = 3;

    public static String header(String title) {
        // Example: header("Sync") gives a newline, the box rule, "║ Sync", the rule again and a
        // trailing newline.
        return "\n" + BOX_LINE + "\n║ " + title + "\n" + BOX_LINE + "\n";
    }

    public static String boxRow(String text) {
        return "║ " + text + "\n";
    }

    public static String warn(String message) {
        return "⚠️  " + message;
    }

    public static String error(String message) {
        return "‼️  " + message;
    }

    // 0 off, 1 error, 2 warn, 3 info, 4 debug, 5 verbose.
    public static void setLogLevel(int level) {
        Level[] levels = {Level.OFF, Level.ERROR, Level.WARN, Level.INFO, Level.DEBUG, Level.TRACE};
        // Out-of-range levels are clamped: -2 gives OFF, 9 gives TRACE. The cast below needs
        // logback as the SLF4J backend; another binding would throw ClassCastException.
        Level value = levels[Math.max(0, Math.min(level, levels.length - 1))];
        ((ch.qos.logback.classic.Logger) logger).setLevel(value);
    }

    public static void setMaxHistory(int days) {
        maxHistory = days;
    }
}
