package com.zoho.accounts.clientframework.database;

/** Stand-in: a stored sign-in token of a portal (the row TokenDao_Impl reads and writes). */
public class TokenTable {
    public String portalId;
    public String token;
    public String refreshToken;
    public String scopes;
    public long expiry;
    public int enhancedVersion;
    public String tokenType;
}
