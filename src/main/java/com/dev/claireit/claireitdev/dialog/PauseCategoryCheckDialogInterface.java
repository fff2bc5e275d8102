/*
 * Callbacks that a pause-category check dialog relies on: it reports uploaded pictures and videos
 * by group and item id and position, shows toasts, finishes the check, and reads the request body,
 * a progress file and the nested picture and video maps.
 */
package com.dev.claireit.claireitdev.dialog;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public interface PauseCategoryCheckDialogInterface {
    void pictureUploaded(int group_id, int group_position, int item_id, int item_position, String picture_path, String filename);
    void videoUploaded(int group_id, int group_position, int item_id, int item_position, String video_path, String filename);
    void makeToast(int string_id);
    void finishPauseCheck();
    Map<String, Object> getPauseCheckBody();
    File getProgress(int full_width) throws IOException;
    Map<Integer, Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>>> getPictures();
    Map<Integer, Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>>> getVideos();
}
