package com.zoho.desk.filechooser;

import android.view.View;

/** Stand-in: hides the preview's controls again while the video plays. */
public class HideControlsTask implements Runnable {
    private final ZDFileChooserDetailedPreviewActivity activity;

    public HideControlsTask(ZDFileChooserDetailedPreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.vedioView.isPlaying()) {
            activity.controller.setVisibility(View.GONE);
            activity.playIcon.setVisibility(View.GONE);
        }
    }
}
