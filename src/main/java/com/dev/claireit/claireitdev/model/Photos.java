/*
 * Wraps a public list of photo strings; its getter returns a new empty list, which is not stored,
 * when the field is null.
 */
package com.dev.claireit.claireitdev.model;

import java.util.ArrayList;
import java.util.List;

public class Photos {
    public List<String> photos;
    public Photos() {

    }

    public List<String> getPhotos() {
        return photos == null ? new ArrayList<>() : photos;
    }

    public void setPhotos(List<String> photos) {
        this.photos = photos;
    }
}
