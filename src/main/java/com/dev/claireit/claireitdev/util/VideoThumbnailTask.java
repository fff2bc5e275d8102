package com.dev.claireit.claireitdev.util;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Takes a frame of a video, from a local path or an http(s) URL, and shows it in an ImageView.
 * The view is held weakly, so the task does not keep it reachable.
 */
public class VideoThumbnailTask extends AsyncTask<String, Void, Bitmap> {
    private final WeakReference<ImageView> imageView;

    public VideoThumbnailTask(ImageView imageView) {
        this.imageView = new WeakReference<>(imageView);
    }

    /**
     * paths[0] is the source. Returns null when it cannot be read.
     */
    @Override
    protected Bitmap doInBackground(String... paths) {
        String source = paths[0];
        if (source == null || source.isEmpty()) return null;

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (source.startsWith("http")) {
                retriever.setDataSource(source, new HashMap<String, String>());
            } else {
                retriever.setDataSource(source);
            }
            // A representative frame, normally from near the start.
            return retriever.getFrameAtTime();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) { }
        }
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // Without a frame the view keeps whatever it showed before.
        ImageView view = imageView.get();
        if (view != null && result != null) {
            view.setImageBitmap(result);
        }
    }
}
