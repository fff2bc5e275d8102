/*
 * OkHttp request body that streams a file, always labelled video/mp4, and reports upload progress.
 * writeTo copies the file into the sink in 2048-byte chunks. After each chunk it posts the
 * cumulative percentage to the main thread, where the callback runs.
 */
package com.dev.claireit.claireitdev.util;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

public class ProgressRequestBody extends RequestBody {
    private File mFile;
    private UploadProgressCallback mListener;

    private static final int DEFAULT_BUFFER_SIZE = 2048;

    public interface UploadProgressCallback {
        void onProgressUpdate(int percent);
    }

    public ProgressRequestBody(File file, UploadProgressCallback listener) {
        mFile = file;
        mListener = listener;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse("video/mp4");
    }

    @Override
    public long contentLength() throws IOException {
        return mFile.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        long fileLength = mFile.length();
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];

        try (FileInputStream in = new FileInputStream(mFile)) {
            Handler handler = new Handler(Looper.getMainLooper());
            long uploaded = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                sink.write(buffer, 0, read);
                uploaded += read;
                // Reports the truncated share of bytes written so far, so a 5000-byte file reports
                // 40, 81, then 100. An empty file skips the loop, so the division by a zero length
                // never runs.
                handler.post(new ProgressUpdater((int)(uploaded * 100 / fileLength)));
            }
        }
    }

    private class ProgressUpdater implements Runnable {
        private int mPercent;

        private ProgressUpdater(int percent) {
            mPercent = percent;
        }

        @Override
        public void run() {
            mListener.onProgressUpdate(mPercent);
        }
    }
}
