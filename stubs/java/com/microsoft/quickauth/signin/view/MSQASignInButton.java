// Stand-in for the Microsoft quick-auth sign-in library (not the real library).
package com.microsoft.quickauth.signin.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.microsoft.quickauth.signin.MSQAAccountInfo;
import com.microsoft.quickauth.signin.MSQASignInClient;
import com.microsoft.quickauth.signin.callback.OnCompleteListener;

/**
 * A plain button that starts the client's sign-in when tapped. Usable from code and from XML.
 */
public class MSQASignInButton extends Button {
    public MSQASignInButton(Context context) {
        this(context, null);
    }

    public MSQASignInButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public MSQASignInButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (getText().length() == 0) {
            setText("Sign in with Microsoft");
        }
    }

    public void setSignInCallback(Activity activity, MSQASignInClient client, OnCompleteListener<MSQAAccountInfo> listener) {
        setOnClickListener(v -> client.signIn(activity, listener));
    }
}
