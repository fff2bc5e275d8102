/*
 * A contract for the component that feeds an upload flow. It hands out image and video files to
 * send, records uploaded URLs with boolean outcomes, and reports counts of captured and pending
 * media. It also exposes results and saves state into a map of serializable values.
 */
package com.dev.claireit.claireitdev.view;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface UploadProgressInterface {
    /**
     * The same nested shape as getVideos: three levels of integer keys above string-to-string
     * maps.
     */
    Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>> getPictures(int groupCount, int itemCount);
    File getUploadImageFile() throws IOException;
    boolean addImageUploaded(String uploadUrl);
    boolean isMultiRequest();
    boolean isTyreGroup();
    int getImagesCount();
    void deletePictures();
    void cancelImageTaskList();
    void answer();

    void cancelVideoUpload();
    File getUploadVideoFile();
    boolean startNextVideoUpload();
    boolean addVideoUploaded(String uploadUrl);
    Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>> getVideos(int groupCount, int itemCount);
    void resetSignatureUploaded();

    int getVideosCount();
    int getImageToUploadCount();
    int getVideoToUploadCount();

    List<Map<String, Object>> getResults();
    Map<String, Object> getClaireResult();

    Map<String, Object> getResult();

    void saveState(HashMap<String, Serializable> state);
}
