/*
 * Drives the app from login through an appointment, its checklists and the purpose dialog to the
 * car check screen, opens a question there and feeds its photo and video buttons. Most tests
 * deliver the camera screen's result themselves (cameraTakes, cameraRecords, handBack). Then
 * waitForUpload polls the question's grid until the file's tile hides its progress, and the
 * backend's "files" table is read back through uploaded and content. The camera tests instead let
 * the shadowed camera write the file and check the screen's result intent. CameraShadows keeps its
 * settings in static fields, so setUp resets the two error settings before every test.
 */
package com.dev.claireit.claireitdev;

import static com.dev.claireit.claireitdev.AppTestHost.logIn;
import static com.dev.claireit.claireitdev.AppTestHost.next;
import static com.dev.claireit.claireitdev.AppTestHost.openAppointment;
import static com.dev.claireit.claireitdev.AppTestHost.row;
import static com.dev.claireit.claireitdev.AppTestHost.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AlertDialog;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.video.VideoRecordEvent;
import androidx.fragment.app.DialogFragment;

import com.dev.claireit.claireitdev.activity.CarCheckActivity;
import com.dev.claireit.claireitdev.activity.CarChecklistsActivity;
import com.dev.claireit.claireitdev.activity.CarOverviewActivity;
import com.dev.claireit.claireitdev.activity.ClaireApplication;
import com.dev.claireit.claireitdev.activity.FullScreenImageActivity;
import com.dev.claireit.claireitdev.activity.FullScreenVideoActivity;
import com.dev.claireit.claireitdev.activity.PictureTakerActivity;
import com.dev.claireit.claireitdev.activity.VideoRecorderActivity;
import com.dev.claireit.claireitdev.model.Envelope;
import com.dev.claireit.claireitdev.model.Url;
import com.dev.claireit.claireitdev.util.ProgressRequestBody;
import com.dev.claireit.claireitdev.view.CarCheckGroupView;
import com.dev.claireit.claireitdev.view.CircledImageView;
import com.dev.claireit.claireitdev.view.VideoUploadView;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Random;

import backend.BackendServer;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Photos and videos of a check's questions: taken, marked, recorded, played, shown as thumbnails
 * and uploaded to the backend stand-in, which serves them back at the URL it answers. Robolectric
 * has no camera: the camera screens run up to the camera, which is not there, so they close
 * without a result; the test then plays the camera's part (a JPEG or video file at the output
 * path, handed back to the check as the camera screen hands it: "output" and "_CALLER_"). The
 * tests "with the device's camera standing in" give the camera screens a camera (CameraShadows)
 * and follow their capture callbacks: the stamped photo, the recording's end, their failures.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /**
     * The text the check passes to the camera screen as "textStamp", which the stamped photo must
     * show.
     */
    private static final String VIN = "WVWZZZAUZKW123456";
    /**
     * Started anew by setUp and shut down by tearDown. Each upload becomes one row of its "files"
     * table: a JSON object with name, content_type, path, url and the bytes in Base64.
     */
    private BackendServer backend;

    @Before
    public void setUp() {
        // These fields are static and outlive a test. A failure set by
        // aFailedCaptureReturnsNothingButAFullFileIsKept would otherwise make the next test's
        // capture or recording fail.
        CameraShadows.captureError = null;
        CameraShadows.recordingError = VideoRecordEvent.Finalize.ERROR_NONE;
        backend = AppTestHost.startBackend();
        // Reports a camera and grants camera and audio permission, so the camera screens get as
        // far as looking for the camera itself.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() throws Exception {
        // Stops the server so the next test's startBackend begins with empty tables.
        backend.shutdown();
    }

    @Test
    public void aPhotoTakenForAQuestionIsShownAndUploaded() throws Exception {
        CarCheckActivity check = openCarCheck();
        CarCheckGroupView question = openQuestion(check, "Bodywork damage");

        question.findViewById(R.id.imageButton).performClick();
        // Peeking leaves the started intent queued, so next can still open the screen. The intent
        // is kept so the result can later be delivered against it.
        Intent taking = shadowOf(check).peekNextStartedActivityForResult().intent;
        assertEquals("the text to stamp on the photo: the car's VIN", VIN, taking.getStringExtra("textStamp"));
        PictureTakerActivity taker = next(check, PictureTakerActivity.class);
        // Lets the screen's start-up posts run; with no camera they end in finish with
        // RESULT_CANCELED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue("without a camera the screen closes", taker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(taker).getResultCode());

        // Plays the camera's part: writes a JPEG at the intent's "output" path and hands it back
        // to the check with RESULT_OK.
        String photo = cameraTakes(check, taking);
        View tile = waitForUpload(question, photo);

        assertNotNull(((ImageView) tile.findViewById(R.id.image)).getDrawable());
        JsonObject file = uploaded(0);
        assertEquals(new File(photo).getName(), file.get("name").getAsString());
        assertEquals("image/jpeg", file.get("content_type").getAsString());
        // The stored path is checked only at its fixed ends, the location prefix and the
        // work-order suffix. The segments between them are not compared.
        assertTrue(file.get("path").getAsString().startsWith("1_Van Dijk Utrecht/"));
        assertTrue(file.get("path").getAsString().endsWith("/1001_WO-50121"));
        // The stored content is decoded from Base64 and must match the file on disk byte for byte.
        assertArrayEquals("the photo as the app saved it", Files.readAllBytes(new File(photo).toPath()), content(file));
        // The URL in the row is fetched over HTTP and must return the same bytes with status 200.
        assertArrayEquals("served back at its URL", content(file), fetch(file.get("url").getAsString()));
    }

    @Test
    public void aPhotoMarkedWithTheCircleIsSavedOverItsFileAndUploadedAgain() throws Exception {
        CarCheckActivity check = openCarCheck();
        CarCheckGroupView question = openQuestion(check, "Bodywork damage");
        question.findViewById(R.id.imageButton).performClick();
        String photo = cameraTakes(check, shadowOf(check).peekNextStartedActivityForResult().intent);
        View tile = waitForUpload(question, photo);
        // Kept so the file can be compared once the marked photo has been written over it.
        byte[] taken = Files.readAllBytes(new File(photo).toPath());

        // Opens the full-screen marking screen for this tile.
        tile.findViewById(R.id.point_problem).performClick();
        Intent marking = shadowOf(check).peekNextStartedActivityForResult().intent;
        FullScreenImageActivity full = next(check, FullScreenImageActivity.class);
        CircledImageView image = full.findViewById(R.id.background_image);
        // Runs the posts queued by the new screen so the image view is laid out before touches
        // arrive.
        shadowOf(Looper.getMainLooper()).idle();

        // The fingers spread from 100 px to 300 px apart around (150, 150), which must grow the
        // circle past a 100 px radius.
        pinch(image, 100, 300);
        // The drag ends at (60, 70), and the circle's centre is expected to follow to that point.
        drag(image, 60, 70);
        ShadowCanvas.CirclePaintHistoryEvent circle = drawnCircle(image);
        assertEquals(60f, circle.centerX, 0.01f);
        assertEquals(70f, circle.centerY, 0.01f);
        assertTrue("the pinch made the circle bigger: " + circle.radius, circle.radius > 100f);

        full.findViewById(R.id.save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(full).getResultCode());
        Intent marked = shadowOf(full).getResultIntent();
        // Index 0 is the first tile of the grid, the photo just taken.
        assertEquals(0, marked.getIntExtra(FullScreenImageActivity.EXTRA_GRID_INDEX, -1));
        byte[] saved = Files.readAllBytes(new File(photo).toPath());
        assertFalse("the marked photo is written over the file", Arrays.equals(taken, saved));
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        // With inJustDecodeBounds only the size is read. A width of 640 shows that the marked
        // photo keeps the 640x480 size that cameraTakes wrote.
        BitmapFactory.decodeFile(photo, size);
        assertEquals(640, size.outWidth);

        // Delivers the marking screen's result to the check as the framework would, against the
        // original request.
        shadowOf(check).receiveResult(marking, shadowOf(full).getResultCode(), marked);
        // Two rows: the photo as taken and the marked photo uploaded again.
        waitUntil("the marked photo's upload", () -> backend.getStore().table("files").size() == 2);
        assertArrayEquals(saved, content(uploaded(1)));
    }

    @Test
    public void aVideoRecordedForAQuestionGetsItsThumbnailAndIsUploaded() throws Exception {
        CarCheckActivity check = openCarCheck();
        CarCheckGroupView question = openQuestion(check, "Bodywork damage");

        question.findViewById(R.id.videoButton).performClick();
        Intent recording = shadowOf(check).peekNextStartedActivityForResult().intent;
        VideoRecorderActivity recorder = next(check, VideoRecorderActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue("without a camera the screen closes", recorder.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(recorder).getResultCode());

        String video = recording.getStringExtra("output");
        // A 48x27 frame is registered for the output path at time 1, so any thumbnail taken from
        // that path is this bitmap. Its width of 48 is what later proves it was used.
        Bitmap frame = Bitmap.createBitmap(48, 27, Bitmap.Config.ARGB_8888);
        ShadowMediaMetadataRetriever.addFrame(video, 1, frame);
        byte[] bytes = cameraRecords(check, recording);

        VideoUploadView tile = (VideoUploadView) waitForUpload(question, video);
        ImageView thumbnail = tile.findViewById(R.id.video_thumbnail);
        // The thumbnail is set after the upload has finished, so it is polled for separately.
        waitUntil("the thumbnail", () -> thumbnail.getDrawable() instanceof BitmapDrawable);
        assertEquals(48, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
        JsonObject file = uploaded(0);
        assertEquals("video/mp4", file.get("content_type").getAsString());
        assertArrayEquals(bytes, content(file));
        assertArrayEquals(bytes, fetch(file.get("url").getAsString()));
    }

    @Test
    public void theRecordedVideoPlaysFullScreenFromItsFileOrItsUrl() throws Exception {
        CarCheckActivity check = openCarCheck();
        CarCheckGroupView question = openQuestion(check, "Bodywork damage");
        question.findViewById(R.id.videoButton).performClick();
        // Taking the intent off the queue, since this test never opens the recorder screen. play
        // then reads the player screen as the next started activity.
        Intent recording = shadowOf(check).getNextStartedActivityForResult().intent;
        String video = recording.getStringExtra("output");
        cameraRecords(check, recording);
        View tile = waitForUpload(question, video);

        tile.findViewById(R.id.play_button).performClick();
        // Checks that the player was given the local file path and played it to the end.
        ActivityController<FullScreenVideoActivity> screen = play(check, video);
        Player player = ((StyledPlayerView) screen.get().findViewById(R.id.video_dialog_player)).getPlayer();
        // Pausing the screen must leave the player idle, not just paused.
        screen.pause();
        assertEquals("leaving the screen stops the player", Player.STATE_IDLE, player.getPlaybackState());
        screen.stop().destroy();

        // a check resumed from the server shows its videos by their URL
        String url = uploaded(0).get("url").getAsString();
        // A tile with no local file, only the URL, placed last in the grid.
        question.addVideo(null, url, false);
        GridLayout grid = question.findViewById(R.id.imageGrid);
        // The last child is the tile just added.
        grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.play_button).performClick();
        // Here the player reads the clip from the backend's URL, so play's 1250 ms check also
        // covers the served bytes.
        play(check, url).pause().stop().destroy();
    }

    @Test
    public void aVideoUploadReportsItsProgressUpTo100() throws Exception {
        // Logs in before calling the upload client directly, without any screen.
        logIn("monteur@vandijk.test", "Monteur#2024");
        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        // 50,000 bytes of sound, so the WAV file is 50,044 bytes.
        byte[] bytes = videoBytes(50_000);
        Files.write(video.toPath(), bytes);
        List<Integer> percents = new ArrayList<>();
        List<retrofit2.Response<Envelope<Url>>> answers = new ArrayList<>();

        // Each percent reported by ProgressRequestBody is added to percents in the order it
        // arrives.
        ClaireApplication.getClientV2(RuntimeEnvironment.getApplication()).uploadQuestionResultFile(
                MultipartBody.Part.createFormData("file", video.getName(), new ProgressRequestBody(video, percents::add)),
                RequestBody.create(MediaType.parse("text/plain"), "1_Van Dijk Utrecht/2026/12/09/1001_WO-50121")
        ).enqueue(new retrofit2.Callback<Envelope<Url>>() {
            @Override
            public void onResponse(retrofit2.Call<Envelope<Url>> call, retrofit2.Response<Envelope<Url>> response) {
                answers.add(response);
            }

            @Override
            public void onFailure(retrofit2.Call<Envelope<Url>> call, Throwable t) {
                // A failed call becomes an AssertionError wherever the callback runs, instead of
                // an empty list.
                throw new AssertionError(t);
            }
        });
        // Waits for the response callback, then runs whatever is still queued on the main looper
        // before the percents are read.
        waitUntil("the answer", () -> !answers.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();

        // The last report must be exactly 100.
        assertEquals(Integer.valueOf(100), percents.get(percents.size() - 1));
        // No report may be 0 or above 100.
        assertTrue(percents.stream().allMatch(p -> p > 0 && p <= 100));
        JsonObject file = uploaded(0);
        // The URL the client received must be the one the backend stored for the file.
        assertEquals(answers.get(0).body().getData(null).getUrl(), file.get("url").getAsString());
        assertArrayEquals(bytes, content(file));
    }

    @Test
    public void aVideoThatCannotBeReadGetsNoThumbnailButIsStillUploaded() throws Exception {
        CarCheckActivity check = openCarCheck();
        CarCheckGroupView question = openQuestion(check, "Bodywork damage");
        question.findViewById(R.id.videoButton).performClick();
        Intent recording = shadowOf(check).getNextStartedActivityForResult().intent;
        String video = recording.getStringExtra("output");
        // what the platform's retriever does with a file it can't read
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(video), new IllegalArgumentException("unreadable"));
        // an exception no one catches, on any thread, would end the app on a device
        List<Throwable> crashes = new ArrayList<>();
        // Uncaught exceptions on any thread are collected instead of ending the run. The earlier
        // handler is put back in finally, even when an assertion fails.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            cameraRecords(check, recording);
            View tile = waitForUpload(question, video);
            // the thumbnail tasks run one after another: one more, and the thumbnail's has ended
            boolean[] after = new boolean[1];
            // An empty task queued after the thumbnail's. Once its onPostExecute has run on the
            // main thread, the thumbnail task has also ended.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... nothing) {
                    return null;
                }

                @Override
                protected void onPostExecute(Void nothing) {
                    after[0] = true;
                }
            }.execute();
            waitUntil("the thumbnail task", () -> after[0]);
            // A short extra pause for any work still running off the main thread before the
            // checks.
            Thread.sleep(100);

            // No thumbnail was set, yet the upload below went through.
            assertNull(((ImageView) tile.findViewById(R.id.video_thumbnail)).getDrawable());
            assertEquals(1, backend.getStore().table("files").size());
            // The failed read must not have escaped as an uncaught exception on any thread.
            assertEquals(List.of(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void aPhotoWhoseUploadIsRefusedStaysQueuedAndAsksToLogInAgain() throws Exception {
        CarCheckActivity check = openCarCheck();
        CarCheckGroupView question = openQuestion(check, "Bodywork damage");
        // From here the backend refuses the token the app holds, so the next upload is refused.
        backend.expireTokens();

        question.findViewById(R.id.imageButton).performClick();
        String photo = cameraTakes(check, shadowOf(check).peekNextStartedActivityForResult().intent);
        // The refusal shows up as the login dialog on the check screen.
        waitUntil("the refused upload", () -> check.getSupportFragmentManager().findFragmentByTag("LoginDialog") != null);

        assertEquals(0, backend.getStore().table("files").size());
        // Nothing reached the backend, but the file stays with the question for the check's own
        // upload.
        assertEquals("queued for the check's upload", photo, question.getUploadImageFile().getPath());
        // The first tile still offers its remove button.
        assertEquals(View.VISIBLE, ((GridLayout) question.findViewById(R.id.imageGrid)).getChildAt(0).findViewById(R.id.remove).getVisibility());
    }

    // --- with the device's camera standing in (CameraShadows) ---

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = {CameraShadows.ShadowProcessCameraProvider.class, CameraShadows.ShadowImageCapture.class},
            instrumentedPackages = {"androidx.camera.core", "androidx.camera.lifecycle"})
    public void aPhotoTakenWithTheCameraIsStampedWithTheVinAndTheDate() throws Exception {
        // NATIVE graphics mode draws real pixels into bitmaps, which the stamp comparisons below
        // need. The instrumented packages let the CameraShadows shadows replace the CameraX
        // classes.
        CarCheckActivity check = openCarCheck();
        CarCheckGroupView question = openQuestion(check, "Bodywork damage");
        question.findViewById(R.id.imageButton).performClick();
        Intent taking = shadowOf(check).peekNextStartedActivityForResult().intent;
        PictureTakerActivity taker = next(check, PictureTakerActivity.class);
        // The picture the shadowed camera captures: 1280x720 in one solid colour, so any stamped
        // text stands out.
        CameraShadows.lens = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        CameraShadows.lens.eraseColor(Color.rgb(40, 90, 160));

        // The date strings from just before and just after the click bracket the stamp's time. The
        // stamp must match one of them even if the displayed time changes during the capture.
        String before = DateFormat.getDateTimeInstance().format(new Date());
        taker.findViewById(R.id.take_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        String after = DateFormat.getDateTimeInstance().format(new Date());

        assertTrue(taker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(taker).getResultCode());
        Intent taken = shadowOf(taker).getResultIntent();
        String photo = taken.getStringExtra("output");
        // The screen returns the same output path and echoes "_CALLER_" from its request.
        assertEquals(taking.getStringExtra("output"), photo);
        assertEquals(taking.getStringExtra("_CALLER_"), taken.getStringExtra("_CALLER_"));
        byte[] jpeg = Files.readAllBytes(new File(photo).toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The width must stay at 1280. The height h is taken from the decoded picture rather than
        // assumed.
        assertEquals(1280, saved.getWidth());
        int h = saved.getHeight();
        // Everything more than 260 rows above the bottom must match the lens, within 3 per
        // channel, which allows for JPEG loss.
        assertTrue("above the stamp the photo is as taken", difference(saved, CameraShadows.lens, 0, h - 260) < 3);
        // each line as white text of 64 px, its baseline 50 px in and 50 (VIN) or 139 (date) px up
        int vinTop = h - 50 - 60;
        int dateTop = h - 139 - 60;
        // The VIN rows must differ from the bare lens, so something was drawn there.
        assertTrue("the VIN is stamped", difference(saved, CameraShadows.lens, vinTop, h - 40) > 20);
        // Those rows must be close to the lens with the VIN drawn on it.
        assertTrue("the VIN is stamped", difference(saved, stamped(VIN, h - 50), vinTop, h - 40) < 8);
        // Any other 17-character text must differ clearly, so the comparison can tell texts apart.
        assertTrue("not any text", difference(saved, stamped("WVWZZZ1JZ3W000000", h - 50), vinTop, h - 40) > 12);
        // The smaller difference of the two candidate date strings must be small.
        assertTrue("the date is stamped", Math.min(difference(saved, stamped(before, h - 139), dateTop, h - 129),
                difference(saved, stamped(after, h - 139), dateTop, h - 129)) < 8);
        // handed back to the check it is shown and uploaded as in aPhotoTakenForAQuestionIsShownAndUploaded
        // (which runs in legacy graphics mode: native mode's BitmapFactory.decodeFile needs java.io opened to it)
    }

    @Test
    @Config(shadows = {CameraShadows.ShadowProcessCameraProvider.class, CameraShadows.ShadowPendingRecording.class, CameraShadows.ShadowRecording.class},
            instrumentedPackages = {"androidx.camera.lifecycle", "androidx.camera.video"})
    public void aVideoRecordedWithTheCameraStopsAfter15SecondsAndIsUploaded() throws Exception {
        CarCheckActivity check = openCarCheck();
        CarCheckGroupView question = openQuestion(check, "Bodywork damage");
        question.findViewById(R.id.videoButton).performClick();
        Intent recording = shadowOf(check).peekNextStartedActivityForResult().intent;
        VideoRecorderActivity recorder = next(check, VideoRecorderActivity.class);
        // The bytes the shadowed recording writes to the output path.
        CameraShadows.clip = videoBytes(20_000);

        recorder.findViewById(R.id.capture_button).performClick();
        // After 7.1 s the screen shows the stop button in place of the capture button, the timer
        // reads 00:07, and it is still recording.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7100));
        assertEquals(View.GONE, recorder.findViewById(R.id.capture_button).getVisibility());
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.stop_button).getVisibility());
        assertEquals("00:07", ((TextView) recorder.findViewById(R.id.timer)).getText().toString());
        assertFalse(recorder.isFinishing());
        // Another 8 s makes 15.1 s in all, past the 15 s at which the screen stops the recording
        // on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8000));

        assertEquals("00:15", ((TextView) recorder.findViewById(R.id.timer)).getText().toString());
        assertTrue("the recording stops at 15 s", recorder.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        Intent recorded = shadowOf(recorder).getResultIntent();
        String video = recorded.getStringExtra("output");
        assertEquals(recording.getStringExtra("output"), video);
        assertEquals(recording.getStringExtra("_CALLER_"), recorded.getStringExtra("_CALLER_"));
        // The file at the output path holds exactly the clip the shadowed recording wrote.
        assertArrayEquals(CameraShadows.clip, Files.readAllBytes(new File(video).toPath()));

        // The check receives the recorder's own result, not one built by handBack.
        shadowOf(check).receiveResult(recording, Activity.RESULT_OK, recorded);
        waitForUpload(question, video);
        assertArrayEquals(CameraShadows.clip, content(uploaded(0)));
    }

    @Test
    @Config(shadows = {CameraShadows.ShadowProcessCameraProvider.class, CameraShadows.ShadowImageCapture.class,
            CameraShadows.ShadowPendingRecording.class, CameraShadows.ShadowRecording.class},
            instrumentedPackages = {"androidx.camera.core", "androidx.camera.lifecycle", "androidx.camera.video"})
    public void aFailedCaptureReturnsNothingButAFullFileIsKept() {
        // The message each failed capture must show as a toast.
        String error = RuntimeEnvironment.getApplication().getString(R.string.error_try_again);
        // Makes the shadowed photo capture report a failure instead of saving.
        CameraShadows.captureError = new ImageCaptureException(ImageCapture.ERROR_CAPTURE_FAILED, "capture failed", null);
        PictureTakerActivity taker = cameraScreen(PictureTakerActivity.class);
        taker.findViewById(R.id.take_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(taker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(taker).getResultCode());
        assertEquals(error, ShadowToast.getTextOfLatestToast());

        CameraShadows.clip = videoBytes(1000);
        // The recording finalizes with an insufficient-storage error, which must cancel the result
        // and show the same toast.
        CameraShadows.recordingError = VideoRecordEvent.Finalize.ERROR_INSUFFICIENT_STORAGE;
        VideoRecorderActivity recorder = cameraScreen(VideoRecorderActivity.class);
        // Clears the photo screen's toast, so the toast checked next can only come from the
        // recorder.
        ShadowToast.reset();
        recorder.findViewById(R.id.capture_button).performClick();
        // Three seconds of recording before stop is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        recorder.findViewById(R.id.stop_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(recorder.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(recorder).getResultCode());
        assertEquals(error, ShadowToast.getTextOfLatestToast());

        // a recording ended by the file's size limit is kept
        CameraShadows.recordingError = VideoRecordEvent.Finalize.ERROR_FILE_SIZE_LIMIT_REACHED;
        recorder = cameraScreen(VideoRecorderActivity.class);
        recorder.findViewById(R.id.capture_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        recorder.findViewById(R.id.stop_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // This time the result is RESULT_OK with the screen's own output path.
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        assertEquals(recorder.getIntent().getStringExtra("output"), shadowOf(recorder).getResultIntent().getStringExtra("output"));
    }

    /** A camera screen opened as a check's question opens it. */
    private static <T extends Activity> T cameraScreen(Class<T> type) {
        // The same extras a check's question supplies: an output path in the cache and a
        // "_CALLER_" of "question". setup takes the screen through create, start and resume.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        intent.putExtra("output", new File(RuntimeEnvironment.getApplication().getCacheDir(), "capture").getPath());
        intent.putExtra("_CALLER_", "question");
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The lens's picture with this text drawn as the camera screen stamps it. */
    private static Bitmap stamped(String text, int baseline) {
        // A mutable copy, so the lens itself stays unchanged for the other comparisons.
        Bitmap expected = CameraShadows.lens.copy(Bitmap.Config.ARGB_8888, true);
        // White 64 px anti-aliased text drawn at x = 50 on the given baseline. This is the
        // rendering the saved JPEG is compared against, within the tests' tolerances.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(64);
        paint.setColor(Color.WHITE);
        new Canvas(expected).drawText(text, 50, baseline, paint);
        return expected;
    }

    /** The mean difference of the colour channels of two pictures, in rows from top to bottom. */
    private static double difference(Bitmap a, Bitmap b, int top, int bottom) {
        // Adds the absolute red, green and blue differences of every pixel in rows top to bottom -
        // 1 across a's full width; b must be at least as wide.
        long sum = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                int p = a.getPixel(x, y);
                int q = b.getPixel(x, y);
                sum += Math.abs(Color.red(p) - Color.red(q)) + Math.abs(Color.green(p) - Color.green(q)) + Math.abs(Color.blue(p) - Color.blue(q));
            }
        }
        // Dividing by 3 × width × rows gives the mean difference per channel, from 0 to 255. For
        // example, rows where every pixel differs by 30 in red alone give 10. Top must be below
        // bottom.
        return sum / (3.0 * a.getWidth() * (bottom - top));
    }

    // --- the way there ---

    private CarCheckActivity openCarCheck() {
        // Logs in and opens the appointment for the car with this plate.
        CarOverviewActivity overview = openAppointment(logIn("monteur@vandijk.test", "Monteur#2024"), "12-ABC-3");
        // The menu item opens the checklists screen, which starts asynchronously and is polled
        // for.
        shadowOf(overview).clickMenuItem(R.id.action_control);
        waitUntil("the checklists", () -> shadowOf(overview).peekNextStartedActivity() != null);
        CarChecklistsActivity lists = next(overview, CarChecklistsActivity.class);
        ViewGroup buttons = lists.findViewById(R.id.checklist);
        waitUntil("the car check", () -> row(buttons, "Car check") != null);
        row(buttons, "Car check").performClick();
        // The purpose dialog comes after the car check row is tapped; its positive button starts
        // the check screen.
        waitUntil("the purpose", () -> lists.getSupportFragmentManager().findFragmentByTag("CheckPurposeDialog") != null);
        DialogFragment purpose = (DialogFragment) lists.getSupportFragmentManager().findFragmentByTag("CheckPurposeDialog");
        ((AlertDialog) purpose.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the check screen", () -> shadowOf(lists).peekNextStartedActivity() != null);
        return next(lists, CarCheckActivity.class);
    }

    /** The question of the current page with this title, opened with its "attention" button. */
    private static CarCheckGroupView openQuestion(CarCheckActivity check, String title) {
        // Only the page currently shown is searched for the question's title.
        ViewAnimator pages = check.findViewById(R.id.carchecks);
        CarCheckGroupView question = (CarCheckGroupView) row((ViewGroup) pages.getCurrentView(), title);
        question.findViewById(R.id.button2).performClick();
        return question;
    }

    // --- the camera's part ---

    /** Writes a 640x480 JPEG at the output path and hands it back as PictureTakerActivity does. */
    private static String cameraTakes(CarCheckActivity check, Intent taking) throws IOException {
        // The check chooses the output path and passes it to the camera screen in the intent.
        String output = taking.getStringExtra("output");
        // A solid-colour 640x480 picture at JPEG quality 90; the marking test relies on that 640
        // width.
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(40, 90, 160));
        try (FileOutputStream out = new FileOutputStream(output)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        handBack(check, taking, output);
        return output;
    }

    /** Writes a small video file at the output path and hands it back as VideoRecorderActivity does. */
    private static byte[] cameraRecords(CarCheckActivity check, Intent recording) throws IOException {
        String output = recording.getStringExtra("output");
        // 20,000 bytes of sound, the length play expects to last 1250 ms.
        byte[] bytes = videoBytes(20_000);
        Files.write(new File(output).toPath(), bytes);
        handBack(check, recording, output);
        return bytes;
    }

    /**
     * Builds the result the camera screens return: "output" plus the request's "_CALLER_" echoed
     * back, as the camera tests assert. It is delivered to the check with RESULT_OK against the
     * original request.
     */
    private static void handBack(CarCheckActivity check, Intent request, String output) {
        Intent result = new Intent();
        result.putExtra("output", output);
        result.putExtra("_CALLER_", request.getStringExtra("_CALLER_"));
        shadowOf(check).receiveResult(request, Activity.RESULT_OK, result);
    }

    /**
     * A clip the player can read: size bytes of 8 kHz 16-bit mono sound in a WAV file (the camera
     * writes MP4, which needs a device's codecs; the app takes the file as it is).
     */
    private static byte[] videoBytes(int size) {
        // A 44-byte WAV header followed by the sound, all little-endian.
        java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + size).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8: 36 + size.
        wav.put("RIFF".getBytes()).putInt(36 + size).put("WAVE".getBytes());
        // A 16-byte format chunk: PCM (1), one channel, 8000 Hz, 16000 bytes a second (8000 × 2),
        // 2-byte frames of 16 bits.
        wav.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16);
        wav.put("data".getBytes()).putInt(size);
        byte[] sound = new byte[size];
        // Seeding with size makes calls with the same size return equal arrays.
        new Random(size).nextBytes(sound);
        wav.put(sound);
        return wav.array();
    }

    // --- what the app shows and the backend keeps ---

    /** The player screen that the play button opened, once it has played the clip to its end. */
    private static ActivityController<FullScreenVideoActivity> play(Activity from, String uri) {
        // Takes the started intent off the queue and checks that it carries the expected URI.
        Intent playing = shadowOf(from).getNextStartedActivity();
        assertEquals(uri, playing.getStringExtra(FullScreenVideoActivity.EXTRA_URI));
        // setup takes the player screen through create, start and resume.
        ActivityController<FullScreenVideoActivity> screen = Robolectric.buildActivity(FullScreenVideoActivity.class, playing).setup();
        Player player = ((StyledPlayerView) screen.get().findViewById(R.id.video_dialog_player)).getPlayer();
        // The player's current item must point at that same URI.
        assertEquals(uri, player.getCurrentMediaItem().localConfiguration.uri.toString());
        // Each poll moves the main looper on 100 ms. A player error fails at once rather than
        // waiting for the poll to time out.
        waitUntil("the clip played to its end", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertNull(player.getPlayerError());
            return player.getPlaybackState() == Player.STATE_ENDED;
        });
        // 20,000 bytes at 16,000 bytes a second is 1.25 s. This only holds for the 20,000-byte
        // clips that cameraRecords writes.
        assertEquals("the whole clip: 20000 bytes of 16000 a second", 1250, player.getDuration());
        return screen;
    }

    /** The question's tile for this file, once its upload has come back. */
    private static View waitForUpload(CarCheckGroupView question, String path) {
        // A tile is matched by its tag, which equals the file path. A hidden progress view marks
        // the upload as done; before the tile exists the poll answers false.
        GridLayout grid = question.findViewById(R.id.imageGrid);
        waitUntil("the upload of " + path, () -> {
            for (int i = 0; i < grid.getChildCount(); i++) {
                View tile = grid.getChildAt(i);
                if (path.equals(tile.getTag())) return tile.findViewById(R.id.progress).getVisibility() == View.GONE;
            }
            return false;
        });
        // Finds the tile again to return it once the wait is over.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (path.equals(grid.getChildAt(i).getTag())) return grid.getChildAt(i);
        }
        throw new AssertionError("no tile for " + path);
    }

    private JsonObject uploaded(int index) {
        // Rows are kept in upload order. The message shows how many there are when the index is
        // missing.
        List<JsonObject> files = backend.getStore().table("files");
        assertTrue("uploads: " + files.size(), files.size() > index);
        return files.get(index);
    }

    private static byte[] content(JsonObject file) {
        // The backend keeps the bytes as a Base64 string.
        return Base64.getDecoder().decode(file.get("content").getAsString());
    }

    private static byte[] fetch(String url) throws IOException {
        // A new OkHttpClient, without the app's client settings. Any status other than 200 fails
        // before the body is read.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals(200, response.code());
            return response.body().bytes();
        }
    }

    // --- touch ---

    private static void drag(View view, float x, float y) {
        // Down at (150, 150), a 10 px step to (140, 140), then a jump to (x, y) where the finger
        // lifts, all 10 ms apart.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 150, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 140, 140, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Two fingers on a line, moving apart from the first span to the second. */
    private static void pinch(View view, float from, float to) {
        // Both fingers sit on the line y = 150, centred at x = 150. With from = 100 the first
        // finger lands at x = 100. Finger 1 joins at a 100 px span, moves through 200 to 300 and
        // lifts, and the first finger then lifts at x = 0.
        long t = SystemClock.uptimeMillis();
        float c = 150;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c - from / 2, c, 0));
        // The pointer index is shifted into the action, so POINTER_DOWN and POINTER_UP refer to
        // index 1, the second finger.
        view.dispatchTouchEvent(twoFingers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), c, from));
        view.dispatchTouchEvent(twoFingers(t, t + 20, MotionEvent.ACTION_MOVE, c, (from + to) / 2));
        view.dispatchTouchEvent(twoFingers(t, t + 30, MotionEvent.ACTION_MOVE, c, to));
        view.dispatchTouchEvent(twoFingers(t, t + 40, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), c, to));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, c - to / 2, c, 0));
    }

    /**
     * Two pointers with ids 0 and 1, placed span / 2 left and right of the centre at the same y.
     * The remaining obtain arguments are meta state, button state, precisions of 1, device, edge
     * flags, source and flags.
     */
    private static MotionEvent twoFingers(long down, long time, int action, float centre, float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = centre + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = centre;
        }
        return MotionEvent.obtain(down, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** The circle the view draws on screen. */
    private static ShadowCanvas.CirclePaintHistoryEvent drawnCircle(View view) {
        // A canvas with no bitmap. In the default graphics mode its shadow records draw calls
        // rather than pixels, and the first recorded circle is returned.
        Canvas canvas = new Canvas();
        view.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        assertTrue(shadow.hasDrawnCircle());
        return shadow.getDrawnCircle(0);
    }
}
