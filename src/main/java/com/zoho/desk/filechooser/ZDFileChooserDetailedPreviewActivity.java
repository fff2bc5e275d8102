/*
 * Previews one video or audio file, given by the path extra, in a VideoView with a play icon, a
 * seek bar, a chronometer and start and end time labels. The listeners set up in onCreate keep the
 * playback, the icon and the chronometer in step: playing starts the chronometer, and pausing,
 * dragging the seek bar and reaching the end stop it. Taps show the controls through showControls,
 * which hides them again after a delay, and startTimer attaches the tick listener. When isChooser
 * is set, a send button returns the path to the caller. Playback is paused in onPause and stopped
 * in onStop.
 */
package com.zoho.desk.filechooser;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.zoho.desk.filechooser.util.ZDUIUtil;
import com.zoho.gc.gc_base.ZDThemeUtil;

public class ZDFileChooserDetailedPreviewActivity extends AppCompatActivity {

    /**
     * Set from the path extra and passed to Uri.parse in onCreate.
     */
    public String filePath;
    public String mimeType;
    public VideoView vedioView;
    public TextView startTimerTextView,endTimerTextView, titleView;
    public Chronometer timer;
    public SeekBar seekBar;
    /**
     * Holds the seek bar's latest progress, which onStopTrackingTouch reads as a percentage of the
     * duration.
     */
    public int seekProgress = 0;
    public ConstraintLayout sendButton,controller;
    public ImageView playIcon;
    /**
     * Comes from the isChooser extra and alone decides whether the send button is visible.
     */
    public boolean isChooser = false;

    /**
     * The tick listener is attached again on every start. Resuming after a seek starts the timer
     * here as well, so it is attached then too.
     */
    public static void startTimer(ZDFileChooserDetailedPreviewActivity zdFileChooserDetailedPreviewActivity){

        zdFileChooserDetailedPreviewActivity.timer.start();
        zdFileChooserDetailedPreviewActivity.timer.setOnChronometerTickListener(new ChronometerTickListener(zdFileChooserDetailedPreviewActivity));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        ZDThemeUtil zdThemeUtil = ZDThemeUtil.INSTANCE;
        this.getWindow().setStatusBarColor(zdThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_PRIMARY_DARK));
        setContentView(R.layout.zd_activity_detailed_preview);
        View view = findViewById(R.id.detail_preview);

        zdThemeUtil = ZDThemeUtil.INSTANCE;

        view.setBackgroundColor(zdThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.WINDOW_BACKGROUND));
        Intent intent = getIntent();
        // Defaults to an empty string, so the title view and action bar still get a value when
        // there is no fileName extra.
        String name = "";
        if(intent != null) {
            // May stay null. The only later use, the audio check at the end of onCreate, guards
            // against null.
            mimeType = getIntent().getType();
            if(intent.hasExtra("path")){
                filePath = intent.getExtras().getString("path");
            }
            if(intent.hasExtra("isChooser")){
                isChooser = intent.getExtras().getBoolean("isChooser");
            }
            if(intent.hasExtra("fileName")) {
                name = intent.getExtras().getString("fileName");
            }
        }
        Toolbar toolbar = findViewById(R.id.deskhelptoolbar);
        // Same action bar setup as the chooser: a theme action bar hides the layout toolbar,
        // otherwise the toolbar takes its place with a tinted back arrow.
        if(getSupportActionBar() != null) {
            ZDFileChooserUtil.setActionBarIcon(R.drawable.zd_baseline_arrow_back_24, getSupportActionBar(), name);
            toolbar.setVisibility(View.GONE);
        }else {
            Drawable drawable = ContextCompat.getDrawable(ZDFileChooserDetailedPreviewActivity.this, R.drawable.zd_baseline_arrow_back_24);
            if (drawable != null) {
                zdThemeUtil = ZDThemeUtil.INSTANCE;
                drawable.setTint(zdThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ON_PRIMARY));
                setSupportActionBar(toolbar);
                getSupportActionBar().setHomeAsUpIndicator(drawable);
            }
        }
        zdThemeUtil = ZDThemeUtil.INSTANCE;
        toolbar.setBackgroundColor(zdThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_PRIMARY));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        titleView = findViewById(R.id.helpcenter_title);
        vedioView = (VideoView)findViewById(R.id.video_preview);
        timer = (Chronometer)findViewById(R.id.timmer);
        seekBar = (SeekBar) findViewById(R.id.progress);
        startTimerTextView = (TextView) findViewById(R.id.start_time);
        endTimerTextView = (TextView) findViewById(R.id.end_time);
        controller = (ConstraintLayout) findViewById(R.id.controller);
        playIcon = (ImageView) findViewById(R.id.play_icon);
        sendButton = findViewById(R.id.send);
        ImageView sendBg = (ImageView) findViewById(R.id.send_bg);
        zdThemeUtil = ZDThemeUtil.INSTANCE;
        sendBg.setBackgroundTintList(ZDUIUtil.getTintColorList(zdThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ACCENT)));
        if(isChooser){
            sendButton.setVisibility(View.VISIBLE);
        }else{
            sendButton.setVisibility(View.GONE);
        }
        titleView.setText(name);
        zdThemeUtil = ZDThemeUtil.INSTANCE;
        titleView.setTextColor(zdThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ON_PRIMARY));
        zdThemeUtil = ZDThemeUtil.INSTANCE;
        startTimerTextView.setTextColor(zdThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TEXT_COLOR_PRIMARY));
        // Both labels start at 00:00; the end label gets the real duration on the first tap of the
        // play icon.
        startTimerTextView.setText("00:00");
        endTimerTextView.setText("00:00");
        zdThemeUtil = ZDThemeUtil.INSTANCE;
        endTimerTextView.setTextColor(zdThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.TEXT_COLOR_PRIMARY));
        zdThemeUtil = ZDThemeUtil.INSTANCE;
        controller.setBackgroundColor(zdThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.WINDOW_BACKGROUND));
        Uri uri = Uri.parse(filePath); 
        // Starting, seeking to 1 ms and then pausing leaves the view paused at the very start.
        // Playback begins only when the play icon or the seek bar is used.
        vedioView.setVideoURI(uri);
        vedioView.start();
        vedioView.seekTo(1);
        vedioView.pause();

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Uses the same "uri" key that ZDFileChooserActivity copies out in
                // onActivityResult. No displayMessage extra is set here, so that copy gets null.
                intent.putExtra("uri", filePath);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        playIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon always shows the action a tap will do next: play while paused and pause
                // while playing. The end label is refreshed on every tap, using the duration
                // formatted by ZDFileChooserUtil.getDuration.
                if(vedioView.isPlaying()){
                    playIcon.setImageResource(R.drawable.zd_baseline_play_circle_filled_24);
                    vedioView.pause();
                    timer.stop();
                } else {
                    playIcon.setImageResource(R.drawable.zd_baseline_pause_circle_filled_24);
                    vedioView.start();
                    startTimer(ZDFileChooserDetailedPreviewActivity.this);
                }
                showControls(ZDFileChooserDetailedPreviewActivity.this,v);
                endTimerTextView.setText(ZDFileChooserUtil.getDuration(vedioView.getDuration()));
            }
        });
        vedioView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // At completion the start label shows the full duration and the controls are made
                // visible without scheduling a hide.
                playIcon.setImageResource(R.drawable.zd_baseline_play_circle_filled_24);
                timer.stop();
                startTimerTextView.setText(ZDFileChooserUtil.getDuration(vedioView.getDuration()));
                controller.setVisibility(View.VISIBLE);
                playIcon.setVisibility(View.VISIBLE);
            }
        });
        seekBar.setProgress(0);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only stores the value; the actual seek waits until the drag ends.
                seekProgress = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Dragging pauses both the video and the chronometer so they stay in step while
                // the thumb moves.
                playIcon.setImageResource(R.drawable.zd_baseline_play_circle_filled_24);
                timer.stop();
                vedioView.pause();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Playback restarts before seeking. For example, a 200000 ms clip with
                // seekProgress 25 gives 25 / 100f = 0.25, so it seeks to 50000 ms and restarts the
                // chronometer.
                vedioView.start();
                playIcon.setImageResource(R.drawable.zd_baseline_pause_circle_filled_24);
                // Progress is a percentage of the total duration
                vedioView.seekTo((int) (vedioView.getDuration() * (double) (seekProgress / 100f)));
                startTimer(ZDFileChooserDetailedPreviewActivity.this);
            }
        });

        vedioView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the video toggles the controls: visible controls are hidden now, and
                // hidden ones are shown with the auto-hide delay.
                if(controller.isShown()){
                    controller.setVisibility(View.INVISIBLE);
                    playIcon.setVisibility(View.GONE);
                } else {
                    showControls(ZDFileChooserDetailedPreviewActivity.this,view);
                }
            }
        });

        // The background uses the same toggle, so a tap outside the video also shows or hides the
        // controls.
        findViewById(R.id.detail_preview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(controller.isShown()){
                    controller.setVisibility(View.INVISIBLE);
                    playIcon.setVisibility(View.GONE);
                } else {
                    showControls(ZDFileChooserDetailedPreviewActivity.this,view);
                }
            }
        });
        // For audio types the VideoView gets the on-primary colour as its background.
        if(mimeType != null && mimeType.contains("audio")) {
            zdThemeUtil = ZDThemeUtil.INSTANCE;
            vedioView.setBackgroundColor(zdThemeUtil.getColor(ZDThemeUtil.ZDColorEnum.COLOR_ON_PRIMARY));
        }
    }

    // Shows the playback controls and hides them again after three seconds
    public static void showControls(ZDFileChooserDetailedPreviewActivity zdFileChooserDetailedPreviewActivity,View view ){

        // Each call posts a new HideControlsTask 3000 ms later and does not remove earlier ones,
        // so tasks from earlier calls may still run first.
        zdFileChooserDetailedPreviewActivity.controller.setVisibility(View.VISIBLE);
        zdFileChooserDetailedPreviewActivity.playIcon.setVisibility(View.VISIBLE);
        view.postDelayed(new HideControlsTask(zdFileChooserDetailedPreviewActivity), 3000);

    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onPause() {

        // Resets the icon and stops the chronometer along with the video, so on return the
        // controls show the paused state.
        playIcon.setImageResource(R.drawable.zd_baseline_play_circle_filled_24);
        vedioView.pause();
        timer.stop();
        super.onPause();
    }

    @Override
    public final void onStop() {
        // stopPlayback releases the VideoView's player, so onStop ends playback completely rather
        // than pausing it.
        vedioView.stopPlayback();
        super.onStop();
    }
}
