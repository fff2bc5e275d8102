// Stand-in for the help-desk portal SDK (not the real SDK).
package com.zoho.desk.asap.api;

public class ZDPortalException extends Exception {
    private final int errorCode;

    public ZDPortalException(String message) {
        this(0, message);
    }

    /**
     * @param errorCode the portal's code (101 no network, 104 no data, 106 server, 403 refused),
     *                  or the HTTP status
     */
    public ZDPortalException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
