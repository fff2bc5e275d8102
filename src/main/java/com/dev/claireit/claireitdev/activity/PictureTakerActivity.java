/*
 * Runs a full-screen back-camera screen that takes one photo and returns its file path to the
 * activity that started it. onCreate wires the controls and then binds a preview and an
 * ImageCapture use case to the activity lifecycle. Both use cases share one resolution selector. A
 * tap on the take button runs takePicture, whose callback turns the frame into a bitmap. If a
 * "textStamp" extra is present, it draws that text and the current date/time near the bottom-left.
 * It then writes a JPEG to the "output" path and sets the result. Every exit goes through the
 * overridden finish, which switches to portrait first.
 */
package com.dev.claireit.claireitdev.activity;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.core.resolutionselector.AspectRatioStrategy;
import androidx.camera.core.resolutionselector.ResolutionFilter;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dev.claireit.claireitdev.R;

import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class PictureTakerActivity extends AppCompatActivity
{
    /**
     * Null until bindCaptureUseCase succeeds, which is why takePicture checks it before use.
     */
    private ImageCapture imageCapture;
    /**
     * Null until binding succeeds; toggleFlash checks it, and the zoom and touch handlers catch
     * the exception instead.
     */
    private Camera camera;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A window feature has to be requested before setContentView, so this order cannot be
        // swapped.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Throws if the theme provides no action bar.
        Objects.requireNonNull(getSupportActionBar()).hide();
        setContentView(R.layout.activity_picture_taker);

        // The listeners are attached before the camera is bound, so each handler has to cope with
        // a null camera.
        initializeUI();
        bindCaptureUseCase();
    }

    private void initializeUI()
    {
        findViewById(R.id.take_button).setOnClickListener(this::takePicture);
        findViewById(R.id.previewView).setOnTouchListener(this::touchListener);
        findViewById(R.id.flash_off).setOnClickListener(v -> toggleFlash(true));
        findViewById(R.id.flash_on).setOnClickListener(v -> toggleFlash(false));
        ((SeekBar) findViewById(R.id.zoom_bar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Maps progress to the 0..1 linear zoom range, so a progress of 50 gives 0.5. If
                // the call throws, for example while camera is still null, zoom falls back to 0,
                // and a second failure is swallowed.
                try { camera.getCameraControl().setLinearZoom(progress / 100f); }
                catch (Exception e ) { try { camera.getCameraControl().setLinearZoom(0f); } catch (Exception ignored ) {} }
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }

    /** Declare and bind preview and capture use cases */
    @SuppressLint("RestrictedApi")
    private void bindCaptureUseCase()
    {
        try
        {
            // get() blocks until the provider is ready. Any failure here or below lands in the
            // catch and closes the screen.
            ProcessCameraProvider cameraProvider = ProcessCameraProvider.getInstance(this).get();

            // Keep only resolutions narrower than 2000 px
            ResolutionFilter resolutionFilter = new ResolutionFilter()
            {
                @NonNull @Override public List<Size> filter(@NonNull List<Size> supportedSizes, int rotationDegrees)
                {
                    // The comparison is strict, so a 1920-wide size is kept and a 2000-wide size
                    // is dropped.
                    return supportedSizes.stream().filter(s -> s.getWidth() < 2000).collect(Collectors.toList());
                }
            };

            // Prefers 16:9, then the largest size left by the filter; preview and capture both use
            // it so they choose from the same list.
            ResolutionSelector resolutionSelector = new ResolutionSelector.Builder()
                .setAspectRatioStrategy(AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY)
                .setResolutionStrategy(ResolutionStrategy.HIGHEST_AVAILABLE_STRATEGY)
                .setResolutionFilter(resolutionFilter)
                .build();

            Preview preview = new Preview.Builder()
                .setTargetRotation(Surface.ROTATION_90)
                .setResolutionSelector(resolutionSelector)
                .build();

            preview.setSurfaceProvider(((PreviewView) findViewById(R.id.previewView)).getSurfaceProvider());

            imageCapture = new ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                .setResolutionSelector(resolutionSelector)
                .setTargetRotation(Surface.ROTATION_90)
                .build();

            // Must unbind the use cases before rebinding them.
            cameraProvider.unbindAll();
            // Binding to this activity ties camera open and close to its lifecycle; the returned
            // Camera is what zoom, torch and focus act on.
            camera = cameraProvider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageCapture);

            // Hides the button that turns the torch on, so the torch can never be enabled without
            // a flash unit.
            if(!camera.getCameraInfo().hasFlashUnit()) findViewById(R.id.flash_off).setVisibility(View.GONE);
        }
        catch (Exception e) { finish(); }
    }

    private void takePicture(View view)
    {
        // Finishes instead of capturing if binding failed or camera permission is missing.
        if(imageCapture == null) { finish(); return; }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) { finish(); return; }

        // The callback runs on the main thread, so it may touch views, the intent and the result
        // directly.
        imageCapture.takePicture(ContextCompat.getMainExecutor(this), new ImageCapture.OnImageCapturedCallback()
        {
            @Override public void onCaptureSuccess(@NonNull ImageProxy image)
            {
                super.onCaptureSuccess(image);

                // Whatever happens, the finally block closes the ImageProxy and finishes, so
                // exactly one capture is handled per screen.
                try
                {
                    Bitmap bitmap = image.toBitmap();
                    String textStamp = getIntent().getStringExtra("textStamp");

                    if (textStamp != null && !textStamp.isEmpty())
                    {
                        // The bitmap from toBitmap is copied as mutable because a Canvas can only
                        // draw onto a mutable bitmap.
                        bitmap = bitmap.copy(bitmap.getConfig(), true);
                        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

                        textPaint.setTextSize(64);
                        textPaint.setColor(Color.WHITE);
                        textPaint.setShadowLayer(2, 1, 1, Color.BLACK);
                        textPaint.setTextAlign(Paint.Align.LEFT);

                        Rect textRect = new Rect();
                        textPaint.getTextBounds(textStamp, 0, textStamp.length(), textRect);

                        Canvas canvas = new Canvas(bitmap);
                        // Baselines are measured from the bottom edge: for a 1080-pixel-high image
                        // the stamp sits at y 1030 and the date line at 941, 89 pixels above it.
                        canvas.drawText(textStamp, 50, bitmap.getHeight() - 50, textPaint);
                        canvas.drawText(DateFormat.getDateTimeInstance().format(new Date()), 50, bitmap.getHeight() - 50 - 89, textPaint);
                    }

                    // A null or unwritable path throws inside the try, which reports an error and
                    // returns RESULT_CANCELED.
                    String path = getIntent().getStringExtra("output");
                    try (FileOutputStream bos = new FileOutputStream(path))
                    {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                    }

                    Intent intent = new Intent();
                    intent.putExtra("output", path);
                    // Passes the caller's "_CALLER_" extra back unchanged so the receiver can tell
                    // whose request this result answers.
                    intent.putExtra("_CALLER_", getIntent().getStringExtra("_CALLER_"));
                    setResult(RESULT_OK, intent);
                    imageCapture.setTargetRotation(Surface.ROTATION_0);
                }
                catch (Exception e)
                {
                    // Any failure from bitmap conversion to file writing ends here.
                    showError();
                    setResult(RESULT_CANCELED);
                }
                finally { image.close(); finish(); }
            }

            // Capture failed before any image was produced; the user sees the same error and the
            // caller gets RESULT_CANCELED.
            @Override public void onError(@NonNull ImageCaptureException e)
            {
                super.onError(e);
                showError();
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // Hidden as soon as capture is requested, so a second photo cannot be started while the
        // first is pending.
        findViewById(R.id.take_button).setVisibility(View.GONE);
    }

    /**
     * The true value turns the torch on and shows flash_on; false turns it off and shows
     * flash_off, so the visible button always shows the current torch state.
     */
    private void toggleFlash(boolean enabled)
    {
        if(camera == null) return;
        camera.getCameraControl().enableTorch(enabled);

        if(enabled)
        {
            findViewById(R.id.flash_off).setVisibility(View.GONE);
            findViewById(R.id.flash_on).setVisibility(View.VISIBLE);
        }
        else
        {
            findViewById(R.id.flash_on).setVisibility(View.GONE);
            findViewById(R.id.flash_off).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Consuming ACTION_DOWN is needed for ACTION_UP to be delivered. Only the lift triggers
     * focusing, and other actions return false.
     */
    private boolean touchListener(View v, MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN) return true;
        else if (event.getAction() == MotionEvent.ACTION_UP)
        {
            try
            {
                float x = event.getX();
                float y = event.getY();

                View focusRing = findViewById(R.id.focus_ring);
                // Centres the ring on the touch: with a 100-pixel ring and a touch at x 400, the
                // ring's X becomes 350.
                focusRing.setX(x - (focusRing.getWidth() / 2f));
                focusRing.setY(y - (focusRing.getHeight() / 2f));
                focusRing.setVisibility(View.VISIBLE);
                focusRing.setAlpha(1f);

                // The ring stays for 500 ms and fades over 300 ms. It is then hidden rather than
                // left at zero alpha.
                focusRing.animate().setStartDelay(500).setDuration(300).alpha(0f).setListener(new Animator.AnimatorListener()
                {
                    @Override public void onAnimationStart(Animator animator) {}
                    @Override public void onAnimationEnd(Animator animator) { focusRing.setVisibility(View.INVISIBLE); }
                    @Override public void onAnimationCancel(Animator animator) {}
                    @Override public void onAnimationRepeat(Animator animator) {}
                });

                // The PreviewView's factory converts view coordinates into a point the camera can
                // meter on. Any failure, including a null camera, is ignored.
                MeteringPoint autoFocusPoint = ((PreviewView) v).getMeteringPointFactory().createPoint(x, y);
                camera.getCameraControl().startFocusAndMetering(new FocusMeteringAction.Builder(autoFocusPoint).build());
            }
            catch (Exception ignored) {}

            return true;
        }

        return false;
    }

    private void showError()
    {
        Toast.makeText(PictureTakerActivity.this, R.string.error_try_again, Toast.LENGTH_SHORT).show();
    }

    /**
     * Every close path comes through here. The real finish is deferred 50 ms on the main looper,
     * so the activity is still alive briefly after this returns.
     */
    @Override public void finish()
    {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Finish shortly after restoring portrait orientation
        new Handler(Looper.getMainLooper()).postDelayed(() ->
        {
            super.finish();
        }, 50);
    }
}
