package com.zoho.wms.common.pex.credentials;

/** Stand-in: a guest's credentials for the messaging socket: its id and shown name. */
public class WMSAnnonUser {
    private final String id;
    private String userName;

    public WMSAnnonUser(String id) {
        this.id = id;
        this.userName = id;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }
}
