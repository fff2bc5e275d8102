// Stand-in for the Microsoft quick-auth sign-in library (not the real library).
package com.microsoft.quickauth.signin;

/**
 * The signed-in account. The stand-in never signs anyone in, so it never makes one.
 */
public class MSQAAccountInfo {
    private final String idToken;

    public MSQAAccountInfo(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}
