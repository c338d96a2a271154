/*
 * Static helpers that send each message to Android's log under one fixed tag and, when logFile is
 * set, also append it to that file as a timestamped line. Each level method compares the shared
 * level threshold with its own rank, then calls Log and writeLine in that order. writeLine opens
 * the file, appends one line and closes it on every call, so no writer is held between calls.
 */
package app.solvinix;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class AppLogger {
    /**
     * One shared instance for all threads, so writeLine formats only while holding a lock on it.
     * The US locale keeps the digits in ASCII whatever the device locale is.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    // 1 = error, 2 = warn, 3 = info, 4 = debug
    public static int level = 3;
    public static boolean fileLoggingEnabled = false;
    public static File logFile;

    private static final String TAG_PREFIX = "Sentrynet";

    /**
     * Runs only when level is 4, so at the default level of 3 each debug call does nothing.
     */
    public static void debug(String className, String msg) {
        if (level >= 4) {
            Log.d(TAG_PREFIX, String.format("[%s] %s", className, msg));
            writeLine("DEBUG", className, msg);
        }
    }

    public static void error(String className, String msg) {
        if (level >= 1) {
            Log.e(TAG_PREFIX, String.format("[%s] %s", className, msg));
            writeLine("ERROR", className, msg);
        }
    }

    /**
     * The file line gets only the throwable's simple class name and message. The stack trace goes
     * only to logcat, through Log.e.
     */
    public static void errorWithCause(String className, String msg, Throwable throwable) {
        if (level >= 1) {
            Log.e(TAG_PREFIX, String.format("[%s] %s", className, msg), throwable);
            writeLine("ERROR", className, msg + " — " + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
        }
    }

    public static void info(String className, String msg) {
        if (level >= 3) {
            Log.i(TAG_PREFIX, String.format("[%s] %s", className, msg));
            writeLine("INFO", className, msg);
        }
    }

    public static void warn(String className, String msg) {
        if (level >= 2) {
            Log.w(TAG_PREFIX, String.format("[%s] %s", className, msg));
            writeLine("WARN", className, msg);
        }
    }

    public static void writeLine(String tag, String className, String msg) {
        // With no file set this returns at once, and the caller's logcat output has already been
        // written.
        if (logFile == null) return;

        String timestamp;
        // SimpleDateFormat is not thread-safe, and the health-check thread logs too.
        synchronized (dateFormat) {
            timestamp = dateFormat.format(new Date());
        }
        String line = timestamp + " [" + tag + "] [" + className + "] " + msg + "\n";

        // FileWriter opens in append mode, and try-with-resources closes and flushes the writer
        // after each line. An IOException is only reported to logcat, so callers never see a write
        // failure.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true))) {
            writer.write(line);
        } catch (IOException e) {
            Log.e(TAG_PREFIX, "Failed to write log file: " + e.getMessage());
        }
    }
}
