// Stand-in for the Microsoft quick-auth sign-in library (not the real library).
package com.microsoft.quickauth.signin.callback;

import com.microsoft.quickauth.signin.error.MSQAException;

/**
 * Gets either a result or the exception that stopped it.
 */
public interface OnCompleteListener<T> {
    void onComplete(T result, MSQAException exception);
}
