/*
 * Locates, lists and deletes saved-state files named 'savedState_<id>' through AppFileHelper.
 * Listing passes the bare prefix, and deletion ignores any exception.
 */
package com.dev.claireit.claireitdev.util;

import android.content.Context;

import java.io.File;

public class ProgressHelper {
    public static File GetSavedStateFile(Context context, int id) {
        return AppFileHelper.getFile(context, "savedState_" + id);
    }

    public static File[] GetSavedStateFiles(Context context) {
        return AppFileHelper.getFiles(context, "savedState_");
    }

    public static void DeletedSavedStateFile(Context context, int id) {
        try {
            AppFileHelper.getFile(context, "savedState_" + id).delete();
        } catch (Exception ignored) {
        }
    }
}
