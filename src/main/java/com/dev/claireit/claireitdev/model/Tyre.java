/*
 * Describes a tyre model (manufacturer, dimensions, speed, carry capacity, EAN, season, images) as
 * a Serializable value, and defines the int codes used for tyre positions. Text getters return ""
 * for null except getEan, which can return null, and the image list is created on first access and
 * kept.
 */
package com.dev.claireit.claireitdev.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Tyre implements Serializable {
    /**
     * Car positions use 1 to 4 with 9 for the spare, storage positions take 5 to 8 and truck
     * positions 10 to 16, so every code here is distinct and a single int tells which group a
     * position belongs to.
     */
    public static final int CAR_FRONT_LEFT = 1;
    public static final int CAR_FRONT_RIGHT = 2;
    public static final int CAR_REAR_LEFT = 3;
    public static final int CAR_REAR_RIGHT = 4;
    public static final int CAR_SPARE = 9;

    public static final int TRUCK_LEFT = 10;
    public static final int TRUCK_RIGHT = 11;

    public static final int STORAGE_FRONT_LEFT = 5;
    public static final int STORAGE_FRONT_RIGHT = 6;
    public static final int STORAGE_REAR_LEFT = 7;
    public static final int STORAGE_REAR_RIGHT = 8;

    public static final int TRUCK_EXTERIOR_LEFT = 12;
    public static final int TRUCK_EXTERIOR_RIGHT = 13;
    public static final int TRUCK_INTERIOR_LEFT = 14;
    public static final int TRUCK_INTERIOR_RIGHT = 15;
    public static final int TRUCK_SPARE = 16;

    private static final long serialVersionUID = 1L;
    private int id;
    private String manufacturer;
    private String description;
    private boolean run_flat_tyre;
    private int width;
    private int height;
    /**
     * size is a float while width and height are ints, so fractional values survive only in this
     * field.
     */
    private float size;
    private String speed;
    private int carry_capacity;
    private String ean;
    /**
     * Defaults to -1 rather than 0, so an unset season can be told apart from a season code of 0.
     */
    private int season = -1;
    private boolean deleted;
    private ArrayList<String> images;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getManufacturer() {
        if (manufacturer == null)
            return "";
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getDescription() {
        if (description == null)
            return "";
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean getRun_flat_tyre() {
        return run_flat_tyre;
    }

    public void setRun_flat_tyre(boolean run_flat_tyre) {
        this.run_flat_tyre = run_flat_tyre;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public float getSize() {
        return size;
    }

    public void setSize(float size) {
        this.size = size;
    }

    public String getSpeed() {
        if (speed == null)
            return "";
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public int getCarry_capacity() {
        return carry_capacity;
    }

    public void setCarry_capacity(int carry_capacity) {
        this.carry_capacity = carry_capacity;
    }

    public String getEan() {
        // No null fallback here, unlike the other string getters.
        return ean;
    }

    public void setEan(String ean) {
        this.ean = ean;
    }

    public int getSeason() {
        return season;
    }

    public void setSeason(int season) {
        this.season = season;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public ArrayList<String> getImages() {
        // The list is stored on first use, so images added to the returned list stay on this tyre.
        if (images == null)
            images = new ArrayList<>();
        return images;
    }

    public void setImages(ArrayList<String> images) {
        this.images = images;
    }

}
