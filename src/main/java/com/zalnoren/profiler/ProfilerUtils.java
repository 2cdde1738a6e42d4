/*
 * Shared number formats, a line separator, integer-to-string helpers and one logging path for the
 * profiler plugin. The error, warning, warn, debug and logAtLevel entry points all call log, which
 * builds an Eclipse IStatus and passes it to logStatus. logStatus sends ERROR, WARNING and INFO
 * statuses to the plugin log and prints OK statuses to standard output. The static format fields
 * are single shared instances, and the static initializer sets them up once when the class loads.
 */
package com.zalnoren.profiler;

import java.text.NumberFormat;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public final class ProfilerUtils {

    /**
     * Uses the default locale's grouping and decimal symbols, so output such as 1,234.5 depends on
     * the machine the code runs on.
     */
    public static final NumberFormat numberFormat = NumberFormat.getInstance();
    public static final NumberFormat percentFormat = NumberFormat.getPercentInstance();
    /**
     * Falls back to "\n" when the line.separator property is unset.
     */
    public static final String lineSeparator = System.getProperty("line.separator", "\n");

    private static final String osName = System.getProperty("os.name");

    static {
        // Setting both the minimum and the maximum to one gives exactly one decimal, so 0.1234
        // prints as 12.3% and 0.5 prints as 50.0% under an English locale.
        percentFormat.setMaximumFractionDigits(1);
        percentFormat.setMinimumFractionDigits(1);
    }

    /**
     * Returns the hex string representation of <code>sampleTime</code>.
     *
     * @param sampleTime The given value.
     */
    public static String toHexString(int sampleTime) {
        // Negative values come out as their two's-complement bits, so -1 gives "ffffffff".
        return Integer.toHexString(sampleTime);
    }

    /**
     * Returns the string representation of unsigned integer.
     *
     * @param value The given value.
     */
    public static String toUnsignedString(int value) {
        // Masking with 0xFFFFFFFFL widens to long and keeps only the low 32 bits, so -1 becomes
        // 4294967295 instead of "-1".
        return Long.toString(value & 0xFFFFFFFFL);
    }

    /**
     * Only OK, INFO, WARNING and ERROR are handled, so a status of any other severity, such as
     * CANCEL, produces no output.
     */
    private static void logStatus(IStatus status) {
        int severity = status.getSeverity();
        if (severity == IStatus.ERROR || severity == IStatus.WARNING
                || severity == IStatus.INFO) {
            ProfilerUIPlugin.log(status);
        } else if (severity == IStatus.OK) {
            // Adding the char '@' to the message String concatenates them, so the printed line
            // reads "@" followed by the message.
            System.out.println('@' + status.getMessage());
            if (status.getException() != null) {
                status.getException().printStackTrace(System.out);
            }
        }
    }

    /**
     * The plugin argument is never read, and the status always carries the fixed id
     * "com.zalnoren.profiler".
     */
    private static void log(int severity, String plugin, String message,
            Throwable throwable) {
        IStatus status = null;
        // A CoreException brings its own status, so in that case the severity and message
        // arguments passed in here play no part.
        if (throwable instanceof CoreException) {
            status = ((CoreException) throwable).getStatus();
        } else {
            // The message wins over the throwable's text, and either one gets a single leading
            // space; when both are null the status message is empty.
            StringBuffer buffer = new StringBuffer();
            if (message != null) {
                buffer.append(' ').append(message);
            } else if (throwable != null) {
                String error = throwable.getLocalizedMessage();
                buffer.append(' ').append(
                        error != null ? error : throwable.toString());
            }
            status = new Status(severity, "com.zalnoren.profiler", 0,
                    buffer.toString(), throwable);
        }
        if (status != null) {
            ProfilerUtils.logStatus(status);
        }
    }

    /**
     * The second argument is what log uses as the message text, so pluginId here ends up as the
     * logged message.
     */
    public static void error(String plugin, String pluginId, Throwable throwable) {
        ProfilerUtils.log(IStatus.ERROR, plugin, pluginId, throwable);
    }

    /**
     * element goes into the unused plugin slot, and plugin becomes the message text.
     */
    public static void warning(String element, String plugin, Throwable throwable) {
        ProfilerUtils.log(IStatus.WARNING, element, plugin, throwable);
    }

    /**
     * Logs at WARNING with no throwable, and pluginId becomes the message.
     */
    public static void warn(String string, String pluginId) {
        ProfilerUtils.warning(string, pluginId, null);
    }

    /**
     * Logs with OK severity only when <code>level</code> is not positive.
     */
    public static void logAtLevel(int level, String id, String pluginId,
            Throwable throwable) {
        // OK severity sends the status down logStatus's standard-output branch, not to the plugin
        // log.
        if (level <= 0) {
            ProfilerUtils.log(IStatus.OK, id, pluginId, throwable);
        }
    }

    /**
     * Always passes level 0, so it passes the level check and prints to standard output.
     */
    public static void debug(String debug, String pluginId, Throwable throwable) {
        ProfilerUtils.logAtLevel(0, debug, pluginId, throwable);
    }

    /**
     * Passes a null throwable, so the status text comes from message alone.
     */
    public static void logAtLevel(int level, String command, String message) {
        ProfilerUtils.logAtLevel(level, command, message, null);
    }

    public static void debug(String debug, String pluginId) {
        ProfilerUtils.logAtLevel(0, debug, pluginId);
    }

    public static long[] readCounters(boolean flag) {
        return null;
    }

    public static void writeCounters(String message, long[] values) {
    }

    /**
     * Determines whether the current operating system is Mac OS X.
     */
    public static boolean isMacOs() {
        // This is a prefix match on the os.name value read once when the class loads.
        return osName.startsWith("Mac OS X");
    }

}
