package com.zoho.gc.gc_base;

/** Stand-in: which theme the chat follows. */
public enum ZDThemeType {
    LIGHT, DARK, SYSTEM
}
