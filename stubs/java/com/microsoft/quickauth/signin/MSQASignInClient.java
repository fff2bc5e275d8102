// Stand-in for the Microsoft quick-auth sign-in library (not the real library). It checks the
// configuration resource but cannot reach Microsoft's identity service, so every sign-in ends in
// the error callback and nobody is signed in.
package com.microsoft.quickauth.signin;

import android.app.Activity;
import android.content.Context;

import com.microsoft.quickauth.signin.callback.OnCompleteListener;
import com.microsoft.quickauth.signin.error.MSQAException;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class MSQASignInClient {
    private final JSONObject config;

    private MSQASignInClient(JSONObject config) {
        this.config = config;
    }

    /**
     * Reads the options' raw resource as a JSON object. A client is handed to onCreated when that
     * works; a missing or malformed resource goes to onError.
     */
    public static void create(Context context, MSQASignInOptions options, ClientCreatedListener listener) {
        JSONObject config;
        try (InputStream in = context.getResources().openRawResource(options.getConfigResourceId())) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            config = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            listener.onError(new MSQAException("Invalid sign-in configuration: " + e.getMessage()));
            return;
        }
        listener.onCreated(new MSQASignInClient(config));
    }

    /**
     * Always reports that sign-in failed: the stand-in has no identity service to talk to.
     */
    public void signIn(Activity activity, OnCompleteListener<MSQAAccountInfo> listener) {
        listener.onComplete(null, new MSQAException("Microsoft sign-in is not available (client "
                + config.optString("client_id") + ")"));
    }
}
