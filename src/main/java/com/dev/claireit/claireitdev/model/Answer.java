/*
 * Serializable answer holding encoded, raw and template strings, each with a getter and a setter;
 * the getters for encoded and raw turn null into an empty string.
 */
package com.dev.claireit.claireitdev.model;

import android.annotation.SuppressLint;

import java.io.Serializable;

@SuppressWarnings("unused")
@SuppressLint("ParcelCreator")
public class Answer implements Serializable {
    private static final long serialVersionUID = 1L;
    private String encoded;
    private String raw;
    private String template;

    public String getEncoded() {
        return encoded == null ? "" : encoded;
    }

    @SuppressWarnings("unused")
    public void setEncoded(String encoded) {
        this.encoded = encoded;
    }

    public String getRaw() {
        return raw == null ? "" : raw;
    }

    @SuppressWarnings("unused")
    public void setRaw(String raw) {
        this.raw = raw;
    }

    /**
     * Unlike the other getters, this one returns null when no template is set, so callers must
     * check for it.
     */
    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }
}
