/*
 * Static logger that sends each message to logcat, to an append-only text file, or to both, with a
 * separate EnumSet of V levels deciding each path. setLog and setFileLog fill those sets, and
 * setLogFilePath must get a non-null directory before anything reaches a file. Every v, d, i, w
 * and e call checks the console set itself and then calls writeToFile. writeToFile checks the file
 * set, stamps the line with time and level, opens the file in append mode, writes one line and
 * closes it again.
 */
package kr.co.fenvalix.doorlock;

import android.support.annotation.NonNull;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;

public class L {
    /**
     * Levels are held as EnumSets of V, so any mix of them can be switched on for the console and
     * for the file separately.
     */
    public enum V {
        S,
        B,
        U,
        T
    }

    private static final String TAG = "FENVALIX ";

    private static EnumSet<V> LogLevel = EnumSet.noneOf(V.class);
    private static EnumSet<V> FileLevel = EnumSet.noneOf(V.class);

    /**
     * The boolean form sets both the console and file sets. The EnumSet overloads below each
     * change only one of them.
     */
    public static void setLog(boolean enabled) {
        if (enabled) {
            LogLevel = EnumSet.allOf(V.class);
            FileLevel = EnumSet.allOf(V.class);
        } else {
            LogLevel = EnumSet.noneOf(V.class);
            FileLevel = EnumSet.noneOf(V.class);
        }
    }

    public static void setLog(@NonNull EnumSet<V> level) {
        LogLevel = level;
    }

    public static void setFileLog(@NonNull EnumSet<V> level) {
        FileLevel = level;
    }

    private static String sLogFilePath;
    private static String sLogFileName;

    /**
     * In daily mode sLogFilePath holds only the directory with a trailing slash, and the name is
     * kept apart so a date can go between them. Otherwise sLogFilePath is the whole file path and
     * sLogFileName stays null. A null path turns file logging off, because writeToFile returns
     * early.
     */
    public static void setLogFilePath(File path, String name, boolean daily) {
        if (path == null) {
            sLogFilePath = null;
            sLogFileName = null;
            return;
        }

        if (daily) {
            sLogFilePath = path.getAbsolutePath() + '/';
            sLogFileName = name + ".txt";
        } else {
            sLogFilePath = path.getAbsolutePath() + '/' + name + ".txt";
            sLogFileName = null;
        }
    }

    /**
     * With no separate name, or a null date, the result is the plain path: the single file in
     * non-daily mode, or dir/name.txt in daily mode. With a date in daily mode, the pattern
     * "yyyy-MM-dd " is placed in front of the name, trailing space included.
     */
    public static String getLogFilePath(Date date) {
        if (sLogFileName == null || date == null) {
            return sLogFilePath + (sLogFileName == null ? "" : sLogFileName);
        }

        String dateString = new SimpleDateFormat("yyyy-MM-dd ", Locale.US).format(date);

        return sLogFilePath + dateString + sLogFileName;
    }

    public static void v(V level, String message) {
        if (LogLevel.contains(level)) {
            // The logcat tag is TAG followed by the level name, so each level gets its own tag.
            Log.v(TAG + level.name(), message);
        }

        writeToFile(level, message);
    }

    public static void d(V level, String message) {
        if (LogLevel.contains(level)) {
            Log.d(TAG + level.name(), message);
        }

        writeToFile(level, message);
    }

    public static void i(V level, String message) {
        if (LogLevel.contains(level)) {
            Log.i(TAG + level.name(), message);
        }

        writeToFile(level, message);
    }

    public static void w(V level, String message) {
        if (LogLevel.contains(level)) {
            Log.w(TAG + level.name(), message);
        }

        writeToFile(level, message);
    }

    public static void e(V level, String message) {
        if (LogLevel.contains(level)) {
            Log.e(TAG + level.name(), message);
        }

        writeToFile(level, message);
    }

    /**
     * The stack trace is added right after the message with no separator, so end the message with
     * a space or newline if one is needed.
     */
    public static void e(V level, String message, Exception exception) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);

        exception.printStackTrace(printWriter);

        e(level, message + stringWriter.toString());
    }

    /**
     * An Exception argument picks the overload above, and any other Throwable comes here. Both
     * produce the same output.
     */
    public static void e(V level, String message, Throwable e) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);

        e.printStackTrace(printWriter);

        e(level, message + stringWriter.toString());
    }

    private static void writeToFile(V level, String message) {
        if (!FileLevel.contains(level)) {
            return;
        }

        if (sLogFilePath == null) {
            return;
        }

        FileOutputStream fos = null;

        try {
            Date date = new Date(System.currentTimeMillis());
            // The timestamp includes milliseconds and the zone offset, and each line ends in CRLF.
            String sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US).format(date);
            String writeString = String.format(Locale.US, "%s [%s] - %s\r\n", sdf, level.name(), message);

            // B-level entries go to the dated (daily) log file
            fos = new FileOutputStream(level == V.B ? getLogFilePath(date) : getLogFilePath(null), true);
            // A fresh stream is opened and closed for every line. Append mode keeps what is
            // already in the file, and getBytes uses the platform default charset.
            fos.write(writeString.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
