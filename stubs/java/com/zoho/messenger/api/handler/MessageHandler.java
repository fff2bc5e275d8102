package com.zoho.messenger.api.handler;

/** Stand-in: receives what the messaging socket's server pushes, as nested Hashtables. */
public class MessageHandler {
    public void onCustomMessage(Object msg) {
    }
}
