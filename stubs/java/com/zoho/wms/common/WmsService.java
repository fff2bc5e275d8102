package com.zoho.wms.common;

/** Stand-in: the messaging service a socket connects for, by name ("IM"). */
public class WmsService {
    private final String name;

    public WmsService(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
