package com.zoho.accounts.clientframework.database;

/** Stand-in: the signed-in user's info handed to IAMUserCallback. */
public class UserInfo {
    public String zuid;
    public String email;
    public String displayName;
}
