/*
 * Loads a bitmap in the background from an http URL or a data URI and shows it in the image view
 * of a given layout, hiding that layout's progress bar when done. Each constructor calls setRefs,
 * which shows the progress bar at once. urls[0] is the source; an optional urls[1] is a file path
 * where an http image is saved before decoding. onPostExecute can rotate landscape images to
 * portrait and scroll a given ScrollView to its bottom.
 */
package com.dev.claireit.claireitdev.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.dev.claireit.claireitdev.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    private WeakReference<ImageView> bmImage;
    private WeakReference<ProgressBar> bmProgress;
    private WeakReference<ScrollView> bmScrollview;
    /**
     * Only the boolean constructor sets this; the others leave it false.
     */
    private boolean rotate;
    private int targetW;

    public DownloadImageTask(RelativeLayout view, int width, ScrollView scrollView) {
        super();
        bmScrollview = new WeakReference<>(scrollView);
        setRefs(view, width);
    }

    public DownloadImageTask(RelativeLayout view, int width, boolean rotate) {
        this.rotate = rotate;
        setRefs(view, width);
    }

    public DownloadImageTask(RelativeLayout view, int width) {
        setRefs(view, width);
    }

    /**
     * The layout must contain views with ids image and progress; a missing progress view makes the
     * setVisibility call throw.
     */
    public void setRefs(RelativeLayout view, int width) {
        targetW = width;
        bmImage = new WeakReference<>(view.findViewById(R.id.image));
        bmProgress = new WeakReference<>(view.findViewById(R.id.progress));
        bmProgress.get().setVisibility(View.VISIBLE);
    }

    protected Bitmap doInBackground(String... urls) {
        String urldisplay = urls[0];
        String fileName = null;
        if (urls.length == 2)
            fileName = urls[1];

        Bitmap mIcon11 = null;
        BitmapFactory.Options bmopts;

        try {
            InputStream in;

            // A source starting with neither http nor data yields null. So does any exception
            // below, which is swallowed.
            if (urldisplay.startsWith("http")) {
                URL url = new URL(urldisplay);

                if (fileName != null) {
                    // Save the image to the given file, then decode it sampled down to the target width
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(
                        url.openStream()
                    );
                    try {
                        FileOutputStream fileOutputStream = new FileOutputStream(new File(fileName));
                        try {
                            byte dataBuffer[] = new byte[1024];
                            int bytesRead;

                            // Copies in 1024-byte chunks until read returns -1 at end of stream.
                            while ((bytesRead = bufferedInputStream.read(dataBuffer, 0, 1024)) != -1) {
                                fileOutputStream.write(dataBuffer, 0, bytesRead);
                            }
                        } finally {
                            fileOutputStream.close();
                        }
                    } finally {
                        bufferedInputStream.close();
                    }

                    bmopts = new BitmapFactory.Options();
                    bmopts.inJustDecodeBounds = true;

                    // The first pass reads only the dimensions. The second decodes with a sample
                    // size from PhotoHelper.getSample, based on the real width and targetW.
                    BitmapFactory.decodeFile(fileName, bmopts);

                    bmopts.inSampleSize = PhotoHelper.getSample(bmopts.outWidth, targetW);
                    bmopts.inJustDecodeBounds = false;

                    return BitmapFactory.decodeFile(fileName, bmopts);
                } else {
                    in = (InputStream) url.getContent();
                    bmopts = new BitmapFactory.Options();
                    bmopts.inJustDecodeBounds = true;

                    BitmapFactory.decodeStream(in, null, bmopts);
                    in.close();

                    bmopts.inSampleSize = PhotoHelper.getSample(bmopts.outWidth, targetW);
                    bmopts.inJustDecodeBounds = false;

                    in = (InputStream) url.getContent();
                    // Decodes from the second fetch of the URL opened just above, because the
                    // first stream was used up by the bounds-only pass.
                    mIcon11 = BitmapFactory.decodeStream(in, null, bmopts);
                    in.close();
                }
            } else if (urldisplay.startsWith("data")) {
                // Decodes the Base64 text after the first comma with flags 0 (Base64.DEFAULT).
                // This path is not downsampled to targetW.
                byte[] decodedBytes = Base64.decode(
                    urldisplay.substring(urldisplay.indexOf(",") + 1),
                    0
                );

                mIcon11 = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
            }
        } catch (Exception ignored) { }

        return mIcon11;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // For example, an 800x600 result with rotate set is turned 90 degrees into a 600x800
        // bitmap. Portrait and square images are left as they are.
        if (this.rotate && result != null && result.getWidth() > result.getHeight()) {
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            result = Bitmap.createBitmap(
                result,
                0,
                0,
                result.getWidth(),
                result.getHeight(),
                matrix,
                true
            );
        }

        // A null result still reaches here, clearing the image and hiding the progress bar.
        if (bmImage.get() != null)
            bmImage.get().setImageBitmap(result);

        if (bmProgress.get() != null)
            bmProgress.get().setVisibility(View.GONE);

        if (bmScrollview != null) {
            ScrollView scrollView = bmScrollview.get();

            if (scrollView != null) {
                // Posted to the view's queue, then scrolls to the height of the first child, which
                // is the bottom of the content.
                scrollView.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            scrollView.smoothScrollTo(
                                0,
                                scrollView.getChildAt(0).getHeight()
                            );
                        }
                    }
                );
            }
        }
    }
}
