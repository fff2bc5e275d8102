package com.dev.claireit.claireitdev.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Persistent key -> Serializable store for the session (token, user, location, appointment and
 * so on), so the values survive a restart of the process. Each key is one file in the "state"
 * folder of the app's internal files directory, holding the value written with an
 * ObjectOutputStream. Keys must be usable as file names.
 */
public class StateHelper {
    private static final String TAG = "StateHelper";
    private static final String DIRECTORY = "state";
    private static final String TEST_KEY = "_test";

    private static File getDirectory(Context context) {
        return new File(context.getFilesDir(), DIRECTORY);
    }

    /**
     * Returns the stored value, or null when none is stored or it cannot be read (for example
     * after its class changed incompatibly).
     */
    public static synchronized Object get(Context context, String key) {
        File file = new File(getDirectory(context), key);
        if (!file.exists()) return null;
        try (StateInputStream in = new StateInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (Exception e) {
            Log.w(TAG, "Cannot read " + key, e);
            return null;
        }
    }

    /**
     * Stores value under key; null removes the key. The value must be Serializable. A failure is
     * logged and leaves the previous value in place.
     */
    public static synchronized void set(Context context, String key, Object value) {
        File directory = getDirectory(context);
        File file = new File(directory, key);
        if (value == null) {
            file.delete();
            return;
        }
        // Written beside the file first and then renamed over it, so a process killed while
        // writing never leaves a half-written value.
        File temp = new File(directory, key + ".tmp");
        try {
            directory.mkdirs();
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temp))) {
                out.writeObject(value);
            }
            if (!temp.renameTo(file)) {
                throw new IOException("Cannot rename " + temp);
            }
        } catch (Exception e) {
            temp.delete();
            Log.w(TAG, "Cannot write " + key, e);
        }
    }

    /**
     * Diagnostic text for a support ticket, in the HTML of the ticket description: the storage
     * folder, a write and read of a probe value, and per stored key its size, date and whether it
     * can be read. Stored values themselves are never shown.
     */
    public static synchronized String test(Context context) {
        StringBuilder sb = new StringBuilder("State storage:<br><br>");
        try {
            File directory = getDirectory(context);
            sb.append(TextUtils.htmlEncode(directory.getAbsolutePath()))
                    .append(directory.isDirectory() ? "" : " (missing)")
                    .append("<br>");

            String probe = "test " + System.currentTimeMillis();
            set(context, TEST_KEY, probe);
            boolean ok = probe.equals(get(context, TEST_KEY));
            set(context, TEST_KEY, null);
            sb.append("Write/read test: ").append(ok ? "OK" : "FAILED").append("<br>");

            File[] files = directory.listFiles();
            if (files == null || files.length == 0) {
                sb.append("No stored keys");
                return sb.toString();
            }
            Arrays.sort(files);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            for (File file : files) {
                sb.append(TextUtils.htmlEncode(file.getName())).append(": ")
                        .append(file.length()).append(" bytes, ")
                        .append(format.format(new Date(file.lastModified()))).append(", ");
                try (StateInputStream in = new StateInputStream(new FileInputStream(file))) {
                    Object value = in.readObject();
                    sb.append(value == null ? "null" : value.getClass().getSimpleName());
                } catch (Exception e) {
                    sb.append("unreadable: ").append(TextUtils.htmlEncode(e.toString()));
                }
                sb.append("<br>");
            }
        } catch (Exception e) {
            sb.append("Error: ").append(TextUtils.htmlEncode(e.toString()));
        }
        return sb.toString();
    }
}
