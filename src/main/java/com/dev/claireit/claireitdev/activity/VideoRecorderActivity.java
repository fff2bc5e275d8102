/*
 * Records one video with audio from the back camera into the file named by the "output" extra and
 * returns that path to the caller. onCreate wires the controls and binds a preview and a
 * Recorder-backed VideoCapture to the activity lifecycle. The capture button starts a recording
 * whose events drive the rest. A Start event swaps in the stop button, and Status events update
 * the timer and stop the recording at 15 seconds. A Finalize event sets the result and finishes.
 * The file is also capped at 32505856 bytes, and reaching that cap still counts as success.
 */
package com.dev.claireit.claireitdev.activity;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.core.resolutionselector.AspectRatioStrategy;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.PendingRecording;
import androidx.camera.video.Quality;
import androidx.camera.video.QualitySelector;
import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoCapture;
import androidx.camera.video.VideoRecordEvent;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dev.claireit.claireitdev.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class VideoRecorderActivity extends AppCompatActivity
{
    /**
     * Null until binding succeeds; startRecording finishes instead of recording if it is still
     * null.
     */
    private VideoCapture<Recorder> videoCapture;
    private Camera camera;
    /**
     * Set when a recording starts; both the stop button and the 15-second limit call stop on it.
     */
    private Recording recording;
    /**
     * Highest whole second shown so far, so the timer text changes only when a new second is
     * reached.
     */
    private long duration = 0L;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Objects.requireNonNull(getSupportActionBar()).hide();
        // The window feature must be requested before setContentView.
        setContentView(R.layout.activity_video_recorder);

        initializeUI();
        bindCaptureUseCase();
    }

    private void initializeUI()
    {
        findViewById(R.id.capture_button).setOnClickListener(v -> startRecording());
        findViewById(R.id.stop_button).setOnClickListener(v -> stopRecording());
        findViewById(R.id.flash_off).setOnClickListener(v -> toggleFlash(true));
        findViewById(R.id.flash_on).setOnClickListener(v -> toggleFlash(false));
        // Controls are wired before the camera exists, so each handler tolerates a null camera.
        findViewById(R.id.previewView).setOnTouchListener(this::touchListener);
        ((SeekBar) findViewById(R.id.zoom_bar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Progress 50 becomes linear zoom 0.5. If this throws, zoom is reset to 0, and a
                // second failure is swallowed.
                try { camera.getCameraControl().setLinearZoom(progress / 100f); }
                catch (Exception e ) { try { camera.getCameraControl().setLinearZoom(0f); } catch (Exception ignored ) {} }
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }

    /** Declare and bind preview and capture use cases */
    @SuppressLint("RestrictedApi,SuspiciousIndentation")
    private void bindCaptureUseCase()
    {
        try
        {
            // Blocks until the provider is ready. Any failure in this method closes the screen.
            ProcessCameraProvider cameraProvider = ProcessCameraProvider.getInstance(this).get();

            List<Quality> qualities = new ArrayList<>();
            qualities.add(Quality.FHD);
            qualities.add(Quality.HD);
            qualities.add(Quality.HIGHEST);
            // The first supported entry wins: FHD, then HD, then whatever is highest.
            QualitySelector qualitySelector = QualitySelector.fromOrderedList(qualities);

            ResolutionSelector resolutionSelector = new ResolutionSelector.Builder()
                .setAspectRatioStrategy(AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY)
                .setResolutionStrategy(ResolutionStrategy.HIGHEST_AVAILABLE_STRATEGY)
                .build();

            Preview preview = new Preview.Builder()
                .setTargetRotation(Surface.ROTATION_90)
                .setResolutionSelector(resolutionSelector)
                .build();

            preview.setSurfaceProvider(((PreviewView) findViewById(R.id.previewView)).getSurfaceProvider());

            // The Recorder wraps the quality choice and a 16:9 aspect ratio; startRecording later
            // reaches it through getOutput.
            videoCapture = VideoCapture.withOutput(new Recorder.Builder()
                .setQualitySelector(qualitySelector)
                .setAspectRatio(AspectRatio.RATIO_16_9)
                .build());

            // Must unbind the use cases before rebinding them.
            cameraProvider.unbindAll();
            // Binding to this activity ties the camera to its lifecycle. The returned Camera
            // drives zoom, torch and focus.
            camera = cameraProvider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, videoCapture);

            // Without a flash unit, the torch-on button is hidden so the torch cannot be
            // requested.
            if(!camera.getCameraInfo().hasFlashUnit()) findViewById(R.id.flash_off).setVisibility(View.GONE);
        }
        catch (Exception e) { finish(); }
    }

    private void startRecording()
    {
        if(videoCapture == null) { finish(); return; }
        // Audio permission is checked because the recording is prepared with audio enabled.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) { finish(); return; }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) { finish(); return; }

        // 32505856 bytes is 31 × 1,048,576; reaching it ends the recording with a size-limit error
        // that Finalize still treats as success.
        FileOutputOptions options = new FileOutputOptions.Builder(new File(getIntent().getStringExtra("output")))
            .setFileSizeLimit(32505856L)
            .build();

        PendingRecording pendingRecording = videoCapture.getOutput().prepareRecording(this, options).withAudioEnabled();

        // Events are delivered on the main thread. They arrive after this assignment completes, so
        // recording is set before the Start event makes the stop button visible.
        try { recording = pendingRecording.start(ContextCompat.getMainExecutor(this), this::recordingEventListener); }
        catch (Exception e) { finish(); }
    }

    private void recordingEventListener(VideoRecordEvent event)
    {
        if(event instanceof VideoRecordEvent.Start)
        {
            findViewById(R.id.capture_button).setVisibility(View.GONE);
            findViewById(R.id.stop_button).setVisibility(View.VISIBLE);
        }
        else if(event instanceof VideoRecordEvent.Status)
        {
            // Conversion truncates, so 14.9 seconds of recording still reads as 14.
            long dur = TimeUnit.NANOSECONDS.toSeconds(((VideoRecordEvent.Status) event).getRecordingStats().getRecordedDurationNanos());
            // Status events can repeat within one second; the comparison avoids rewriting the same
            // text, giving "00:07" at 7 seconds.
            if(dur > duration)
            {
                duration = dur;
                ((TextView) findViewById(R.id.timer)).setText(String.format("00:%02d", duration));
            }
            // Recordings are limited to 15 seconds
            if(dur >= 15) Objects.requireNonNull(recording).stop();
        }
        else if(event instanceof VideoRecordEvent.Finalize)
        {
            // Hidden once the file is closed, so stop cannot be pressed on a finished recording.
            findViewById(R.id.stop_button).setVisibility(View.INVISIBLE);

            // Reaching the file size limit still yields a usable recording
            if (((VideoRecordEvent.Finalize) event).hasError() && ((VideoRecordEvent.Finalize) event).getError() != VideoRecordEvent.Finalize.ERROR_FILE_SIZE_LIMIT_REACHED)
            {
                // Any error other than the size limit reports a failure and finishes without
                // setting RESULT_OK.
                Toast.makeText(VideoRecorderActivity.this, R.string.error_try_again, Toast.LENGTH_SHORT).show();
                finish();
            }
            else
            {
                // Success, or a stop forced by the size limit, returns the output path and the
                // caller's "_CALLER_" extra.
                Intent intent = new Intent();
                intent.putExtra("output", getIntent().getStringExtra("output"));
                intent.putExtra("_CALLER_", getIntent().getStringExtra("_CALLER_"));
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    private void stopRecording()
    {
        // Throws if no recording has started; the stop button is only shown by the Start event.
        Objects.requireNonNull(recording).stop();
    }

    /**
     * The true value turns the torch on and shows flash_on; false turns it off and shows
     * flash_off.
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

    private boolean touchListener(View v, MotionEvent event)
    {
        // ACTION_DOWN must be consumed for ACTION_UP to arrive; the focus action runs on the lift.
        if (event.getAction() == MotionEvent.ACTION_DOWN) return true;
        else if (event.getAction() == MotionEvent.ACTION_UP)
        {
            try
            {
                float x = event.getX();
                float y = event.getY();

                View focusRing = findViewById(R.id.focus_ring);
                // Offsets by half the ring's size so its centre lands on the touch point.
                focusRing.setX(x - (focusRing.getWidth() / 2f));
                focusRing.setY(y - (focusRing.getHeight() / 2f));
                focusRing.setVisibility(View.VISIBLE);
                focusRing.setAlpha(1f);

                // The ring fades 500 ms after the tap over 300 ms and is then hidden.
                focusRing.animate().setStartDelay(500).setDuration(300).alpha(0f).setListener(new Animator.AnimatorListener()
                {
                    @Override public void onAnimationStart(Animator animator) {}
                    @Override public void onAnimationEnd(Animator animator) { focusRing.setVisibility(View.INVISIBLE); }
                    @Override public void onAnimationCancel(Animator animator) {}
                    @Override public void onAnimationRepeat(Animator animator) {}
                });

                // Turns view coordinates into a metering point; failures, including a null camera,
                // are ignored.
                MeteringPoint autoFocusPoint = ((PreviewView) v).getMeteringPointFactory().createPoint(x, y);
                camera.getCameraControl().startFocusAndMetering(new FocusMeteringAction.Builder(autoFocusPoint).build());
            }
            catch (Exception ignored) {}

            return true;
        }

        return false;
    }

    /**
     * Every exit path runs through here; portrait is requested first and the real finish runs 50
     * ms later on the main looper.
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
