package com.zoho.wms.common.pex.credentials;

/** Stand-in: a signed-in user's credentials for the messaging socket: the app's access token. */
public class OauthToken {
    private final String token;
    private String userscope;
    private String oprscope;

    public OauthToken(String token, long expiresAt) {
        this.token = token;
    }

    public void setUserscope(String userscope) {
        this.userscope = userscope;
    }

    public void setOprscope(String oprscope) {
        this.oprscope = oprscope;
    }

    public String getToken() {
        return token;
    }
}
