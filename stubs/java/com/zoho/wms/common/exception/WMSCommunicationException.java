package com.zoho.wms.common.exception;

/** Stand-in: the messaging socket could not talk to its server. */
public class WMSCommunicationException extends Exception {
    private static final long serialVersionUID = 1L;

    public WMSCommunicationException(String message) {
        super(message);
    }
}
