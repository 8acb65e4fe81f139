package com.brisalio.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.google.common.base.Splitter;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nullable;
import javax.security.auth.x500.X500Principal;

public class Debug {
    /**
     * Set by isDebugBuild with a non-null context. It defaults to false until then.
     */
    public static boolean DEBUG; //whether to show log messages
    // 400 MB trace size
    private static final int DEBUG_TRACE_SIZE = 1024 * 1024 * 400;
    public static String tag = "Tristan";
    private static final int LOGGER_ENTRY_MAX_PAYLOAD = 3000; // characters per log entry
    private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");
    private static long start_time = System.currentTimeMillis();

    public static long time() {
        return System.currentTimeMillis() - start_time;
    }

    public static String caller() {
        if (DEBUG) {
            // Index 4 skips getStackTrace, caller, split and the print or error method, which
            // leaves that method's caller. A deeper call path reports the wrong frame.
            StackTraceElement caller = Thread.currentThread().getStackTrace()[4];
            String classname = caller.getClassName();
            if (classname.startsWith("com.brisalio.")) {
                classname = classname.substring("com.brisalio.".length(), classname.length());
            }
            return classname + ":" + caller.getLineNumber() + ":" + caller.getMethodName() + "()";
        }
        return "";
    }

    public static boolean isDebugBuild(@Nullable Context context) {
        if (context == null) {
            return DEBUG;
        }
        // Recomputes DEBUG from the app's debuggable flag on every call with a context.
        DEBUG = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
        return DEBUG;
    }

    private static String tag() {
        return tag;
    }

    public static final void print(String msg) {
        if (!DEBUG) return;
        for (String line : split(msg)) {
            Log.d(tag(), line);
        }
    }

    /**
     * Splits msg by LOGGER_ENTRY_MAX_PAYLOAD with indicator of how many entries it takes.
     * @param msg
     * @return list of strings with metadata prepended
     */
    private static List<String> split(String msg) {
        String baseFormat = (String.valueOf(Thread.currentThread().getId()) + ";" + caller());
        // Leaves room for the prefix plus up to nine characters of the " [i/n] " counter in each
        // 3000-character entry.
        Iterable<String> strings = Splitter.fixedLength(LOGGER_ENTRY_MAX_PAYLOAD - baseFormat.length() - 9).splitToList(msg);
        List<String> result = new LinkedList<>();
        int numStrings = Iterables.size(strings);
        for (int i = 1; i <= numStrings; i++) {
            if (numStrings > 1) {
                result.add(baseFormat + " [" + i + "/" + numStrings + "] " + Iterables.get(strings, i - 1));
            } else {
                result.add(baseFormat + " " + Iterables.get(strings, i - 1));
            }
        }
        return result;
    }

    public static final void print(String msg, boolean run) {
        if (!run) return;
        print(msg);
    }

    public static final void error(String msg) {
        if (!DEBUG) return;
        for (String line : split(msg)) {
            Log.e(tag(), line);
        }
    }

    public static final void error(String msg, boolean run) {
        if (!run) return;
        error(msg);
    }


    /**
     * Logs the stack trace of a Throwable at error level when {@link #DEBUG} is set.
     *
     * @param t Throwable to record
     */
    public static void error(Throwable t) {
        error(t, null);
    }

    /**
     * Logs the stack trace of a Throwable with an extra message at error level when
     * {@link #DEBUG} is set.
     *
     * @param t Throwable to record
     * @param msg Optional extra message a developer wants to associated with the Throwable
     */
    public static void error(Throwable t, @Nullable String msg) {
        error((msg == null ? "" : msg + "\n") + Throwables.getStackTraceAsString(t));
    }

    public static final void startTrace(String name, boolean enable) {
        if (!DEBUG) return;
        if (!enable) return;
        android.os.Debug.startMethodTracing(name, DEBUG_TRACE_SIZE);
    }

    public static final void stopTrace(boolean enable) {
        if (!DEBUG) return;
        if (!enable) return;
        android.os.Debug.stopMethodTracing();

    }

    public static void logQuery(Context context, Uri uri) {
        print("Querying " + uri.toString());
        Cursor c = context.getContentResolver().query(uri, null, null, null, null);
        logQuery(c);
    }

    public static void logQuery(SQLiteDatabase db, String query) {
        print("Querying " + query);
        Cursor c = db.rawQuery(query, null);
        logQuery(c);
    }

    private static void logQuery(Cursor c) {
        if (c != null) {
            String columns = "";
            for (String columnName : c.getColumnNames()) {
                columns += columnName + ",";
            }
            print(columns);
            while (c.moveToNext()) {
                String line = "";
                for (int i = 0; i < c.getColumnCount(); i++) {
                    String column = c.getString(i);
                    if (column == null) {
                        // Falls back to the long value when getString gives null. Since
                        // Long.toString never returns null, the "<?>" branch is never reached.
                        column = Long.toString(c.getLong(i));
                    }
                    if (column == null) {
                        column = "<?>";
                    }
                    line += column + ",";
                }
                print(line);
            }
        }
    }

    public static void printTrace(String msg) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(os);
        new RuntimeException().printStackTrace(ps);
        ps.flush();
        ps.close();
        msg += "\n";
        msg += os;
        print(msg);
    }

    /**
     * Logs a Throwable and, if {@link #DEBUG} is set, rethrows it as a runtime exception.
     *
     * @param throwable Throwable to re-throw runtime exception or log
     */
    public static void throwIfDebug(Throwable throwable) {
        throwIfDebug(throwable, null);
    }

    /**
     * Logs a Throwable and, if {@link #DEBUG} is set, rethrows it as a runtime exception.
     *
     * @param throwable Throwable to re-throw runtime exception or log
     * @param msg Optional extra information to log
     */
    public static void throwIfDebug(Throwable throwable, @Nullable String msg) {
        error(throwable, msg);
        if (DEBUG) {
            if (msg != null) {
                throw new RuntimeException(msg, throwable);
            } else {
                // Rethrows unchecked throwables as they are, and wraps checked ones in a
                // RuntimeException.
                Throwables.propagate(throwable);
            }
        }
    }

    /**
     * Accumulates elapsed time over paired startRun and stopRun calls.
     */
    public static class Profiler {

        private int count = 0;
        private long nsBefore;
        private long nsAccum = 0;
        private long nsMin = Long.MAX_VALUE;
        private long nsMax = Long.MIN_VALUE;

        public Profiler() {

        }

        public void reset() {
            count = 0;
            nsAccum = 0;
            nsMin = Long.MAX_VALUE;
            nsMax = Long.MIN_VALUE;
        }

        public void startRun() {
            nsBefore = System.nanoTime();
        }

        public void stopRun() {
            long nsAfter = System.nanoTime();
            long dNs = nsAfter - nsBefore;
            count++;
            nsAccum += dNs;
            nsMin = Math.min(nsMin, dNs);
            nsMax = Math.max(nsMax, dNs);
        }

        @Override
        public String toString() {
            // Before any run, count is 0, so the long division throws ArithmeticException.
            return count + " runs, " +
                    (nsAccum/count/1000000D) + "ms avg, " +
                    (nsMin/1000000D) + "ms min, " +
                    (nsMax/1000000D) + "ms max";
        }
    }


}
