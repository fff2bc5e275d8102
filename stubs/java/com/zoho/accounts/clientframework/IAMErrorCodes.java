package com.zoho.accounts.clientframework;

/** Stand-in: why a user info fetch failed. */
public enum IAMErrorCodes {
    NETWORK_ERROR, INVALID_TOKEN, GENERAL_ERROR
}
