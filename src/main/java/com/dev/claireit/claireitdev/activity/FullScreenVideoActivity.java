/*
 * Plays the video at the URI passed in EXTRA_URI full screen with ExoPlayer, starting as soon as
 * it is prepared. The player exists only between resume and pause. onPause stops and releases it
 * and clears the field, and initPlayer builds a new one on the next resume. Playback therefore
 * restarts from the beginning after a pause.
 */
package com.dev.claireit.claireitdev.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.dev.claireit.claireitdev.R;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import java.util.Objects;

public class FullScreenVideoActivity extends AppCompatActivity {
  public static final String EXTRA_URI =
    "com.dev.claireit.claireitdev.fullscreen_video.uri";
  /**
   * Non-null from initPlayer until onPause, null while paused.
   */
  private ExoPlayer player;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
      WindowManager.LayoutParams.FLAG_FULLSCREEN);
    Objects.requireNonNull(getSupportActionBar()).hide();
    setContentView(R.layout.activity_fullscreen_video);
    initPlayer();
  }

  private void initPlayer() {
    // onCreate and then onResume both call this on first start; this guard stops the second call
    // from building a second player.
    if (player != null) {
      return;
    }
    player = new ExoPlayer.Builder(this).build();
    ((StyledPlayerView) findViewById(R.id.video_dialog_player))
      .setPlayer(player);
    final String uri = getIntent().getStringExtra(EXTRA_URI);
    // With no URI the player is still prepared and set to play, but has no media.
    if (uri != null) {
      player.setMediaItem(MediaItem.fromUri(uri));
    }

    player.setPlayWhenReady(true);
    player.prepare();
  }

  @Override
  protected void onPause() {
    super.onPause();
    player.stop();
    player.release();
    // Allow initPlayer() to build a fresh player on resume
    player = null;
    // Pairs with the landscape request in onResume, so the activity is landscape only while in the
    // foreground.
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

  }

  @Override
  protected void onResume() {
    super.onResume();
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    initPlayer();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    finish();
  }
}
