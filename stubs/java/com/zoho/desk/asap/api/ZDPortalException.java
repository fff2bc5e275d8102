// Stand-in for the help-desk portal SDK (not the real SDK).
package com.zoho.desk.asap.api;

public class ZDPortalException extends Exception {
    public ZDPortalException(String message) {
        super(message);
    }
}
