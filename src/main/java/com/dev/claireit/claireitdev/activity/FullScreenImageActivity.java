/*
 * Shows a photo full screen in a CircledImageView and lets the user cancel or save it. The photo
 * is read from the file path passed in EXTRA_PHOTO_PATH. Saving replaces that same file with the
 * bitmap returned by drawCircleOn, written as a JPEG, and returns RESULT_OK. The image is loaded
 * in onCreate and loaded again on every onResume, which also rebinds the save button to the newly
 * decoded bitmap. Load and save failures show a toast instead of crashing.
 */
package com.dev.claireit.claireitdev.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dev.claireit.claireitdev.R;
import com.dev.claireit.claireitdev.view.CircledImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Objects;

public class FullScreenImageActivity extends AppCompatActivity {
  /**
   * Path of an image file: it is both the source that is displayed and the destination that save
   * overwrites.
   */
  public static final String EXTRA_PHOTO_PATH =
    "com.dev.claireit.claireitdev.fullscreen_image.photo_path";
  /**
   * Not read here, but the launching intent is handed back as the result, so this extra returns to
   * the caller.
   */
  public static final String EXTRA_GRID_INDEX =
    "com.dev.claireit.claireitdev.fullscreen_image.grid_index";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must run before setContentView, or the framework throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
      WindowManager.LayoutParams.FLAG_FULLSCREEN);
    // Throws if the theme provides no action bar.
    Objects.requireNonNull(getSupportActionBar()).hide();
    setContentView(R.layout.activity_fullscreen_image);
    initBackgroundImage();
    findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });
  }

  private void initBackgroundImage() {
    final CircledImageView i =
      (CircledImageView) findViewById(R.id.background_image);
    final String path = getIntent().getStringExtra(EXTRA_PHOTO_PATH);
    try {
      BitmapFactory.Options options = new BitmapFactory.Options();
      // Decoding is full size: bounds-only mode is off and the sample size is 1, so a large photo
      // can raise the OutOfMemoryError handled below.
      options.inJustDecodeBounds = false;
      options.inSampleSize = 1;
      final Bitmap bitmap = BitmapFactory.decodeFile(path, options);

      // decodeFile returns null for a missing, unreadable or non-image path. Throwing here sends
      // that case to the com_error toast and leaves the save button without a listener.
      if (bitmap == null) {
        throw new Exception();
      }

      final int imageWidth = options.outWidth;
      final int imageHeight = options.outHeight;

      i.setImageBitmap(bitmap);
      ((Button) findViewById(R.id.save)).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          try {
            // Overwrite the original file with the circled image
            final File f = new File(path);
            final Bitmap finalBitmap = i.drawCircleOn(bitmap);
            // Opening a FileOutputStream truncates the file, so the old image is gone from this
            // point even if compress fails.
            final OutputStream o = new FileOutputStream(f);
            try {
              finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, o);
              o.flush();
            } finally {
              o.close();
            }
            // Returns the same intent that started the activity, so the caller gets back the path
            // and grid index it sent.
            setResult(Activity.RESULT_OK, getIntent());
            finish();
          } catch (OutOfMemoryError ignored) {
            Toast.makeText(getApplicationContext(),
              getString(R.string.clear_memory), Toast.LENGTH_SHORT).show();
          } catch (Exception ignored) {
            Toast.makeText(getApplicationContext(),
              getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
          }
        }
      });
    } catch (OutOfMemoryError ignored) {
      Toast.makeText(getApplicationContext(),
        getString(R.string.clear_memory), Toast.LENGTH_SHORT).show();
    } catch (Exception ignored) {
      Toast.makeText(getApplicationContext(),
        getString(R.string.com_error), Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
  }

  @Override
  protected void onResume() {
    super.onResume();
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    // On first start this follows the call in onCreate, so the file is decoded twice.
    initBackgroundImage();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    finish();
  }
}
