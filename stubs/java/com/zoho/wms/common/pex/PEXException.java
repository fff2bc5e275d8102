package com.zoho.wms.common.pex;

/** Stand-in: a connect the messaging socket refuses (no connection handler for the id). */
public class PEXException extends Exception {
    private static final long serialVersionUID = 1L;

    public PEXException(String message) {
        super(message);
    }
}
