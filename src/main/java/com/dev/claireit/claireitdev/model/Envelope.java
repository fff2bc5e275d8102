/*
 * Generic container that pairs a payload with an array of error messages.
 */
package com.dev.claireit.claireitdev.model;

public class Envelope<T> {

    public T data;
    public String[] errors;

    public Envelope(){ }

    /**
     * Returns the caller's fallback when data is null, so each call site picks its own default.
     */
    public T getData(T ifnull) {
        return data == null ? ifnull : data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public String[] getErrors() {
        if(this.errors==null) return new String[0];
        return errors;
    }

    public void setErrors(String[] errors) {
        this.errors = errors;
    }
}
