// Stand-in for the Microsoft quick-auth sign-in library (not the real library).
package com.microsoft.quickauth.signin.error;

public class MSQAException extends Exception {
    public MSQAException(String message) {
        super(message);
    }
}
