/*
 * Turns a byte count into a decimal megabyte string, dropping leftover sub-kilobyte bytes.
 */
package com.zoho.desk.filechooser.util;

public final class FileSizeFormatter {

    public static String formatSizeInMb(long sizeInBytes) {
        return ((sizeInBytes / 1000) * 1.0 / 1000) + "MB";
    }

}
