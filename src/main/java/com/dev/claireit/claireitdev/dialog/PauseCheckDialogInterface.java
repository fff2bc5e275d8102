/*
 * Declares the callbacks a host must supply: a request body map, toasts by resource id, upload
 * groups, a progress file by index (may throw IOException), and a finish step.
 */
package com.dev.claireit.claireitdev.dialog;

import com.dev.claireit.claireitdev.view.UploadProgressInterface;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface PauseCheckDialogInterface {

    Map<String, Object> getPauseCheckBody();

    void makeToast(int resource);

    List<UploadProgressInterface> getGroups();

    File getProgress(int i) throws IOException;

    void finishPauseCheck();

}
