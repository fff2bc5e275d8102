/*
 * Robolectric shadows that answer CameraX's camera-facing calls, so app code that uses a camera
 * can run in JVM tests. The public static fields are the shared script: a test sets them before
 * the app acts, and each shadow reads them when it is called. Being static, they keep their values
 * from one test to the next until a test resets them. A picture goes from the lens bitmap through
 * JPEG compression into a one-plane ImageProxy given to the app's callback. A recording begins in
 * the PendingRecording shadow, which builds a Recording, primes that recording's shadow with the
 * file, executor and listener, and schedules status events; stop writes the clip and sends the
 * final event, so start must come before stop.
 */
package com.dev.claireit.claireitdev;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.UseCase;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.camera.lifecycle.LifecycleCameraProviderImpl;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.AudioStats;
import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.OutputOptions;
import androidx.camera.video.OutputResults;
import androidx.camera.video.PendingRecording;
import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;
import androidx.camera.video.RecordingStats;
import androidx.camera.video.VideoRecordEvent;
import androidx.core.util.Consumer;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * These shadows stand in for the device's camera, which Robolectric does not have. They take the
 * place of the CameraX calls that reach the camera (the provider, binding, taking a picture,
 * starting and stopping a recording) and answer as a back camera with a flash unit does: a
 * picture comes as a JPEG image of what the lens sees ({@link #lens}), a recording sends Start,
 * a Status every second, and on stop writes the clip ({@link #clip}) to its file and sends
 * Finalize; or they fail as told ({@link #captureError}, {@link #recordingError}). The rest of CameraX (use case builders, Recorder, PendingRecording's set-up) runs as
 * it is. A test registers the ones it needs with @Config(shadows = ..., instrumentedPackages = ...)
 * naming the packages of the shadowed classes (androidx.camera.core, .lifecycle, .video).
 */
public final class CameraShadows {
    /** What the lens sees when a picture is taken. */
    public static Bitmap lens;
    /** What a recording writes to its file when it stops. */
    public static byte[] clip;
    /** The error a picture ends with instead, if not null. */
    public static ImageCaptureException captureError;
    /** The error a recording ends with (Finalize's error code). */
    public static int recordingError = VideoRecordEvent.Finalize.ERROR_NONE;

    /**
     * Only a holder for the static script and the nested shadows; never instantiated.
     */
    private CameraShadows() {
    }

    /**
     * isInAndroidSdk = false tells Robolectric that the shadowed class comes from a library rather
     * than the Android framework.
     */
    @Implements(value = ProcessCameraProvider.class, isInAndroidSdk = false)
    public static class ShadowProcessCameraProvider {
        @Implementation
        protected static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
            // The future is already complete, so a listener added by the app runs as soon as its
            // executor allows. Reflection reaches the constructor that takes a
            // LifecycleCameraProviderImpl whatever its visibility.
            return Futures.immediateFuture(ReflectionHelpers.callConstructor(ProcessCameraProvider.class,
                    ClassParameter.from(LifecycleCameraProviderImpl.class, new LifecycleCameraProviderImpl())));
        }

        /**
         * Nothing is ever bound to real hardware, so there is nothing to release.
         */
        @Implementation
        protected void unbindAll() {
        }

        /**
         * The owner, selector and use cases are ignored; every bind returns a fresh proxy that is
         * the Camera, its CameraInfo and its CameraControl at once.
         */
        @Implementation
        protected Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
            // a back camera with a flash unit, whose controls accept every request
            return (Camera) Proxy.newProxyInstance(Camera.class.getClassLoader(),
                    new Class<?>[] {Camera.class, CameraInfo.class, CameraControl.class}, (camera, method, args) -> {
                        // Dispatch is by method name alone, so all overloads of a name get the
                        // same answer.
                        switch (method.getName()) {
                            case "getCameraInfo":
                            case "getCameraControl":
                                // Since the proxy implements both interfaces, info and control
                                // calls come back into this same handler.
                                return camera;
                            // A handler that returns null for a primitive return type makes the
                            // proxy throw NullPointerException, which is why hasFlashUnit and
                            // hashCode have their own cases.
                            case "hasFlashUnit":
                                return true;
                            case "hashCode":
                                // Identity hashing and the identity check in equals let the proxy
                                // serve as a map or set key.
                                return System.identityHashCode(camera);
                            case "equals":
                                return camera == args[0];
                            case "toString":
                                return "back camera";
                            default:
                                // Requests to the control, which return ListenableFuture, succeed
                                // at once with a null result; any other unlisted method returns
                                // null.
                                return ListenableFuture.class.equals(method.getReturnType()) ? Futures.immediateFuture(null) : null;
                        }
                    });
        }
    }

    @Implements(value = ImageCapture.class, isInAndroidSdk = false)
    public static class ShadowImageCapture {
        /**
         * Results reach the app only through the executor it passed in, never as a return value.
         */
        @Implementation
        protected void takePicture(Executor executor, ImageCapture.OnImageCapturedCallback callback) {
            // An error set in the script wins, and lens is then never read, so it may be null in
            // error tests.
            if (captureError != null) {
                executor.execute(() -> callback.onError(captureError));
                return;
            }
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // Quality 95, in memory. Without an error, lens must be set, or this line throws.
            lens.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
            // The image reports the bitmap's own size, so a 40 x 30 lens gives a 40 x 30 image
            // with a matching crop rectangle.
            executor.execute(() -> callback.onCaptureSuccess(jpegImage(jpeg.toByteArray(), lens.getWidth(), lens.getHeight())));
        }
    }

    /** A JPEG image as the camera delivers it in CAPTURE_MODE_MAXIMIZE_QUALITY: one plane of JPEG bytes. */
    private static ImageProxy jpegImage(byte[] jpeg, int width, int height) {
        // For the JPEG format Android gives row and pixel strides of 0, since the plane holds
        // compressed bytes rather than pixel rows.
        ImageProxy.PlaneProxy plane = new ImageProxy.PlaneProxy() {
            @Override
            public int getRowStride() {
                return 0;
            }

            @Override
            public int getPixelStride() {
                return 0;
            }

            @Override
            public ByteBuffer getBuffer() {
                // Each call wraps the same array in a new buffer at position 0, so one reader
                // consuming its buffer does not move another's position.
                return ByteBuffer.wrap(jpeg);
            }
        };
        return new ImageProxy() {
            // The crop starts as the full frame; setCropRect replaces the whole rectangle.
            private Rect crop = new Rect(0, 0, width, height);

            // Holds no resources, so closing leaves the planes readable.
            @Override
            public void close() {
            }

            @Override
            public Rect getCropRect() {
                return crop;
            }

            @Override
            public void setCropRect(Rect rect) {
                crop = rect;
            }

            @Override
            public int getFormat() {
                return ImageFormat.JPEG;
            }

            @Override
            public int getHeight() {
                return height;
            }

            @Override
            public int getWidth() {
                return width;
            }

            @Override
            public PlaneProxy[] getPlanes() {
                // A new array on each call, always holding the one shared plane.
                return new PlaneProxy[] {plane};
            }

            @Override
            public ImageInfo getImageInfo() {
                // No rotation or timestamp information is given with the image.
                return null;
            }

            @Override
            public Image getImage() {
                // No android.media.Image stands behind this proxy.
                return null;
            }
        };
    }

    @Implements(value = PendingRecording.class, isInAndroidSdk = false)
    public static class ShadowPendingRecording {
        /**
         * The PendingRecording the app built with real CameraX code; its recorder and output
         * options are read from it here.
         */
        @RealObject
        private PendingRecording pending;

        @Implementation
        protected Recording start(Executor executor, Consumer<VideoRecordEvent> listener) {
            // Every recording gets id 1 and is neither persistent nor finalized. The Recording
            // shadow's empty constructor means the real constructor body does not run.
            Recording recording = ReflectionHelpers.callConstructor(Recording.class,
                    ClassParameter.from(Recorder.class, pending.getRecorder()), ClassParameter.from(long.class, 1L),
                    ClassParameter.from(OutputOptions.class, pending.getOutputOptions()),
                    ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false));
            // The Recording's shadow is reached through Shadow.extract; its private fields are
            // open to this class because both are nested in the same top-level class.
            ShadowRecording shadow = Shadow.extract(recording);
            // Only file output is handled; any other OutputOptions type fails with
            // ClassCastException.
            shadow.options = (FileOutputOptions) pending.getOutputOptions();
            shadow.executor = executor;
            shadow.listener = listener;
            // Start always comes first, with zero duration and the clip's byte count.
            shadow.send(shadow.event("start", stats(0)));
            // a Status every second while it records
            Handler main = new Handler(Looper.getMainLooper());
            // Sixty posts are made up front, so a recording reports at most sixty statuses. For
            // example, a stop after 3.5 s lets the statuses at 1, 2 and 3 s through, then sends
            // Finalize, and the later ones find stopped set and send nothing.
            for (int second = 1; second <= 60; second++) {
                // Second 2 gives 2,000,000,000 ns of recorded duration in that status.
                long nanos = TimeUnit.SECONDS.toNanos(second);
                main.postDelayed(() -> {
                    if (!shadow.stopped) shadow.send(shadow.event("status", stats(nanos)));
                }, second * 1000L);
            }
            return recording;
        }
    }

    @Implements(value = Recording.class, isInAndroidSdk = false)
    public static class ShadowRecording {
        /**
         * These four are null or false until the PendingRecording shadow's start fills them in.
         */
        private FileOutputOptions options;
        private Executor executor;
        private Consumer<VideoRecordEvent> listener;
        private boolean stopped;

        /**
         * Replaces the real constructor body, so no real recorder state is set up; all state comes
         * from the fields above.
         */
        @Implementation
        protected void __constructor__(Recorder recorder, long id, OutputOptions options, boolean persistent, boolean finalized) {
        }

        @Implementation
        protected void stop() {
            // A second stop, or close after stop, does nothing, so each recording sends one
            // Finalize at most.
            if (stopped) return;
            // Set before the file is written, so pending status posts go quiet even if writing
            // fails.
            stopped = true;
            // Overwrites the file the app chose with clip; clip must be set by then.
            try (FileOutputStream out = new FileOutputStream(options.getFile())) {
                out.write(clip);
            } catch (IOException e) {
                // A write failure ends the test here rather than being handed to the app.
                throw new AssertionError(e);
            }
            // Both endings share these three arguments: the options, zero-duration stats and
            // results pointing at the written file's Uri.
            ClassParameter<?>[] finalize = {
                    ClassParameter.from(OutputOptions.class, options), ClassParameter.from(RecordingStats.class, stats(0)),
                    ClassParameter.from(OutputResults.class, ReflectionHelpers.callStaticMethod(OutputResults.class, "of",
                            ClassParameter.from(Uri.class, Uri.fromFile(options.getFile()))))};
            // The file is written either way; only the event differs. With an error code,
            // finalizeWithError also carries an IOException as the cause.
            if (recordingError == VideoRecordEvent.Finalize.ERROR_NONE) {
                send(ReflectionHelpers.callStaticMethod(VideoRecordEvent.class, "finalize", finalize));
            } else {
                send(ReflectionHelpers.callStaticMethod(VideoRecordEvent.class, "finalizeWithError", finalize[0], finalize[1], finalize[2],
                        ClassParameter.from(int.class, recordingError), ClassParameter.from(Throwable.class, new IOException("recording ended"))));
            }
        }

        @Implementation
        protected void close() {
            // Closing a recording ends it the same way stop does.
            stop();
        }

        /**
         * A Recording that the garbage collector finalizes does not run real Recording code.
         */
        @Implementation
        protected void finalize() {
        }

        private void send(VideoRecordEvent event) {
            // Runs the app's listener on the executor it gave to start; needs start to have filled
            // both fields.
            executor.execute(() -> listener.accept(event));
        }

        private VideoRecordEvent event(String kind, RecordingStats stats) {
            // Reflection calls the static factory of VideoRecordEvent whose name is kind, with
            // options and stats, so kind must name a factory that takes exactly those.
            return ReflectionHelpers.callStaticMethod(VideoRecordEvent.class, kind,
                    ClassParameter.from(OutputOptions.class, options), ClassParameter.from(RecordingStats.class, stats));
        }
    }

    private static RecordingStats stats(long nanos) {
        // Fixed audio values: active, with no error.
        AudioStats audio = ReflectionHelpers.callStaticMethod(AudioStats.class, "of", ClassParameter.from(int.class, AudioStats.AUDIO_STATE_ACTIVE),
                ClassParameter.from(Throwable.class, null), ClassParameter.from(double.class, 0.1), ClassParameter.from(long.class, 0L));
        // The duration is the given nanoseconds and the byte count is the clip's length, or 0
        // while clip is null.
        return ReflectionHelpers.callStaticMethod(RecordingStats.class, "of", ClassParameter.from(long.class, nanos),
                ClassParameter.from(long.class, clip == null ? 0L : (long) clip.length), ClassParameter.from(AudioStats.class, audio));
    }
}
