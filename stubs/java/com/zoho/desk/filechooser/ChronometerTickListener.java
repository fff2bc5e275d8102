package com.zoho.desk.filechooser;

import android.widget.Chronometer;

/** Stand-in: moves the preview's seek bar and time label with the playing video. */
public class ChronometerTickListener implements Chronometer.OnChronometerTickListener {
    private final ZDFileChooserDetailedPreviewActivity activity;

    public ChronometerTickListener(ZDFileChooserDetailedPreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onChronometerTick(Chronometer chronometer) {
        int position = activity.vedioView.getCurrentPosition();
        activity.startTimerTextView.setText(ZDFileChooserUtil.getDuration(position));
        int duration = activity.vedioView.getDuration();
        if (duration > 0) {
            activity.seekBar.setProgress((int) (100L * position / duration));
        }
    }
}
