/*
 * Callbacks for moving to the next video upload and toggling an uploading flag.
 */
package com.dev.claireit.claireitdev.view;

public interface UploadVideoInterface {
    void startNextVideoUpload();
    void setUploadingVideo(boolean b);
}
