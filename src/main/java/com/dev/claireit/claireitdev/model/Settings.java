package com.dev.claireit.claireitdev.model;

import java.io.Serializable;

/**
 * Settings entry as listed by SettingsWrap. No code reads its fields yet.
 */
public class Settings implements Serializable {
    private static final long serialVersionUID = 1L;
}
