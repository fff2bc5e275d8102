/*
 * Resolves app file locations, preferring the directory returned by getExternalFilesDir. It falls
 * back to the internal files directory when that result is null or has an empty path. getFile
 * builds one path and getFiles lists files by name prefix, both using the same fallback test.
 * getMimeType asks the content resolver for a URI's type.
 */
package com.dev.claireit.claireitdev.util;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class AppFileHelper {
    /**
     * Only builds the File path; constructing a File does not create anything on disk.
     */
    public static File getFile(Context context, String fileName) {
        File file;

        if (context.getApplicationContext().getExternalFilesDir("") == null
                || context.getApplicationContext().getExternalFilesDir("").toString().equals(""))
            file = new File(context.getFilesDir(), fileName);
        else
            file = new File(
                context.getApplicationContext().getExternalFilesDir("").toString() + "/" + fileName
            );

        return file;
    }

    public static File[] getFiles(Context context, final String prefix) {
        File[] files;

        if (context.getApplicationContext().getExternalFilesDir("") == null
                || context.getApplicationContext().getExternalFilesDir("").toString().equals(""))
            files = context.getFilesDir().listFiles((dir, name) -> name.startsWith(prefix));
        else
            files = context.getApplicationContext().getExternalFilesDir("").listFiles(
                (dir, name) -> name.startsWith(prefix)
            );

        // Sorts by last-modified time, newest first, so index 0 is the most recently changed
        // matching file.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());

        return files;
    }

    public static String getMimeType(Context context, Uri uri) {
        // ContentResolver.getType returns null when the type is unknown, so callers must handle
        // null.
        return context.getContentResolver().getType(uri);
    }
}
