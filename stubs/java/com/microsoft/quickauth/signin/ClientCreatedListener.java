// Stand-in for the Microsoft quick-auth sign-in library (not the real library).
package com.microsoft.quickauth.signin;

import com.microsoft.quickauth.signin.error.MSQAException;

/**
 * Told whether MSQASignInClient.create could make a client.
 */
public interface ClientCreatedListener {
    void onCreated(MSQASignInClient client);

    void onError(MSQAException exception);
}
