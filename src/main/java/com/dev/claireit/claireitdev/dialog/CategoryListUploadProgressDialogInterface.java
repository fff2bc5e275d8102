/*
 * Contract a host implements to drive an upload progress dialog. It supplies request bodies, plus
 * pictures and videos keyed by four nested integer ids down to string maps. It receives a callback
 * for each uploaded file and has completion and failure hooks.
 */
package com.dev.claireit.claireitdev.dialog;

import java.util.Map;

public interface CategoryListUploadProgressDialogInterface {

    Map<String, Object> getCarDialogBody();
    Map<String, Object> getCheckBody();
    Map<Integer, Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>>> getPictures();
    Map<Integer, Map<Integer, Map<Integer, Map<Integer, Map<String, String>>>>> getVideos();

    void pictureUploaded(int category_id, int section_id, int item_id, int item_picture_id, String filename, String filepath);
    void videoUploaded(int category_id, int section_id, int item_id, int item_picture_id, String filename, String filepath);

    boolean finishCarCheck(int status, int status_msg);
    boolean failedCarDialog();

}
