package com.zoho.desk.filechooser;

import androidx.lifecycle.Observer;
import java.util.ArrayList;

/** Stand-in: hands the loaded media files to the chooser's list. */
public class FileListObserver implements Observer<ArrayList<MediaFile>> {
    private final ZDFileChooserActivity activity;

    public FileListObserver(ZDFileChooserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onChanged(ArrayList<MediaFile> files) {
        activity.adapter.setFiles(files);
    }
}
