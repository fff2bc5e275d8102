/*
 * Carries a single tablet mode key string; the getter turns a missing value into an empty string.
 */
package com.dev.claireit.claireitdev.model;

import java.io.Serializable;

public class DeskCommunication implements Serializable {

    private static final long serialVersionUID = 1L;

    public String user_tablet_mode_key;


    public String getUser_tablet_mode_key(){
        if(user_tablet_mode_key == null) return "";
        return user_tablet_mode_key;
    }


}
