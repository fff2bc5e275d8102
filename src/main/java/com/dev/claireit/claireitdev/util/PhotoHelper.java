/*
 * Creates and finds per-issue photo and video files in the app's external Pictures and Movies
 * directories. Names start with 'ClaireIT_<id>_<timestamp>_', and createTempFile adds a unique
 * part before the suffix, so captures in the same millisecond still get distinct files. The
 * getters match that prefix and return the newest first. getSample picks a power-of-two downscale
 * factor.
 */
package com.dev.claireit.claireitdev.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class PhotoHelper {

    public static File createImageFile(Context context, int issueId) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.ENGLISH).format(new Date());
        return createImageFile(context, issueId, timeStamp, ".jpg");
    }

    public static File createImageFile(Context context, int issueId, String timeStamp, String suffix) throws IOException {
        String imageFileName = "ClaireIT_" + issueId + "_" + timeStamp + "_";
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, suffix, storageDir);
    }

    public static File[] getImageFiles(Context context, final int itemId) throws NullPointerException {
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // The trailing underscore keeps id 1 from matching files of id 12, because 'ClaireIT_12_'
        // does not start with 'ClaireIT_1_'.
        final String searchString = "ClaireIT_" + itemId + "_";
        File[] fileList = storageDir.listFiles((file, s) -> s.startsWith(searchString));
        // Sorted by last-modified time, newest first. A null storage directory or a null listing
        // surfaces as the declared NullPointerException.
        Arrays.sort(fileList, Comparator.comparingLong(File::lastModified).reversed());
        return fileList;
    }

    public static File createVideoFile(Context context, int issueId) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.ENGLISH).format(new Date());
        String videoFileName = "ClaireIT_" + issueId + "_" + timeStamp + "_";
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);

        return File.createTempFile(videoFileName, ".mp4", storageDir);
    }

    public static File[] getVideoFiles(Context context, final int itemId) throws NullPointerException {
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        final String searchString = "ClaireIT_" + itemId + "_";
        File[] fileList = storageDir.listFiles((file, s) -> s.startsWith(searchString));
        Arrays.sort(fileList, Comparator.comparingLong(File::lastModified).reversed());
        return fileList;
    }

    /**
     * Returns the smallest power of two that brings dimension down to reqDimension or less, using
     * integer division. For 4000 and 1000 the loop tries 1 and 2, then stops at 4, since 4000/4 =
     * 1000 is no longer greater.
     */
    public static int getSample(int dimension, int reqDimension) {
        int sampled = 1;

        while (dimension / sampled > reqDimension) {
            sampled *= 2;
        }
        return sampled;
    }
}
