package com.zoho.desk.filechooser;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

/** Stand-in: the file chooser's helpers: names, copies and opens picked files. */
public class ZDFileChooserUtil {

    /** The display name of a content Uri (or the last path segment). */
    public static String getDataColumn(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0 && !cursor.isNull(index)) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception ignored) {
            // no provider answers: fall back to the path
        }
        return uri.getLastPathSegment();
    }

    /** Copies the Uri's content to a file named name in the app's cache and returns that file. */
    public static File getInputStream(Context context, Uri uri, String name) {
        String fileName = name == null || name.isEmpty() ? "attachment" : new File(name).getName();
        File file = new File(context.getCacheDir(), fileName);
        if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
            return new File(uri.getPath());
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while (in != null && (n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (Exception ignored) {
            // an unreadable Uri gives an empty file
        }
        return file;
    }

    /** A MediaStore selection on the mime types (null for all). */
    public static String getMimeTypeSelection(List<String> mimeTypes) {
        if (mimeTypes == null || mimeTypes.isEmpty()) {
            return null;
        }
        StringBuilder selection = new StringBuilder();
        for (String type : mimeTypes) {
            if (selection.length() > 0) {
                selection.append(" OR ");
            }
            selection.append("mime_type LIKE '").append(type.replace("*", "%").replace("'", "")).append("'");
        }
        return selection.toString();
    }

    /** m:ss (or h:mm:ss) of a duration in milliseconds. */
    public static String getDuration(long millis) {
        long seconds = millis / 1000;
        long h = seconds / 3600;
        long m = (seconds % 3600) / 60;
        long s = seconds % 60;
        return h > 0 ? String.format(Locale.ENGLISH, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.ENGLISH, "%d:%02d", m, s);
    }

    /** Opens the file with an app that can show it. */
    public static void openIntentChooser(Context context, File file) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".chatprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type == null ? "*/*" : type)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(Intent.createChooser(intent, file.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException ignored) {
            // nothing can open it
        }
    }

    /** The back arrow and the title of a screen's action bar. */
    public static void setActionBarIcon(int icon, ActionBar actionBar, String title) {
        if (actionBar == null) {
            return;
        }
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(icon);
        actionBar.setTitle(title);
    }
}
