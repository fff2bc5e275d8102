/*
 * Presents a login dialog with three sign-in routes: email and password, Google, and Microsoft.
 * Each route exchanges its credentials with the auth API for an AuthToken. onCreateDialog sets up
 * the Google client and result launcher, shows the form and wires the buttons. attemptLogin,
 * attemptGoogleSignIn and attemptMicrosoftSignIn post to the auth connector and pass a good token
 * to login. login stores the token, fetches the user, applies the user's language, signs in to the
 * support desk and dismisses the dialog. Failures go through error, which reports them, clears
 * isLogging, resets the auth clients and brings the form back.
 */
package com.dev.claireit.claireitdev.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dev.claireit.claireitdev.R;
import com.dev.claireit.claireitdev.activity.ClaireApplication;
import com.dev.claireit.claireitdev.model.AuthToken;
import com.dev.claireit.claireitdev.model.Envelope;
import com.dev.claireit.claireitdev.model.User;
import com.dev.claireit.claireitdev.retrofit.ApiClient;
import com.dev.claireit.claireitdev.util.LocaleHelper;
import com.dev.claireit.claireitdev.util.LoginHelper;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.microsoft.quickauth.signin.ClientCreatedListener;
import com.microsoft.quickauth.signin.MSQAAccountInfo;
import com.microsoft.quickauth.signin.MSQASignInClient;
import com.microsoft.quickauth.signin.MSQASignInOptions;
import com.microsoft.quickauth.signin.callback.OnCompleteListener;
import com.microsoft.quickauth.signin.error.MSQAException;
import com.microsoft.quickauth.signin.view.MSQASignInButton;
import com.zoho.desk.asap.api.ZDPortalCallback;
import com.zoho.desk.asap.api.ZDPortalException;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginDialog extends DialogFragment {
    // Firebase Analytics
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * This flag stops attemptLogin from sending a second request while one is pending. It is a
     * boxed Boolean that attemptLogin unboxes, so it must be set before the first submit.
     */
    private Boolean isLogging;

    // UI references.
    private EditText mEmailView;
    private EditText mPasswordView;
    private View mProgressView;
    private View mLoginFormView;
    /**
     * Built in onCreateDialog from the options there; the Google button uses it to create the
     * sign-in intent.
     */
    private GoogleSignInClient mGoogleApiClient;


    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.client_id))
                .requestEmail()
                .requestProfile()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleApiClient = GoogleSignIn.getClient(getActivity(), gso);

        // First we need to register a ActivityResultLauncher. The register method must be called
        // before the activity is created
        ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // Runs when the Google sign-in screen returns. getResult throws
                        // ApiException when sign-in was cancelled or failed, and a null account is
                        // handled the same way; both end in a toast that also hides the progress
                        // view.
                        showProgress(true);
                        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(result.getData());
                        try {
                            GoogleSignInAccount account = task.getResult(ApiException.class);
                            if (account != null) {
                                // The ID token is present because the options above asked for it
                                // with requestIdToken.
                                attemptGoogleSignIn(account.getIdToken());
                            } else {
                                error(R.string.error_try_again, true);
                            }
                        } catch (ApiException e) {
                            error(R.string.error_try_again, true);
                        }
                    }
                });


        View dialog_view = inflater.inflate(R.layout.activity_login, null);
        builder.setView(dialog_view);
        AlertDialog dialog = builder.create();
        // The dialog is shown before the findViewById calls below because its views are only
        // created by show().
        dialog.show();

        // Set up the login form.
        mEmailView = dialog.findViewById(R.id.email);
        mPasswordView = dialog.findViewById(R.id.password);
        // GO, NEXT or IME_NULL (for example, a hardware Enter key) on the password field submits
        // the form. Returning false for any other action lets the system handle it.
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_GO || id == EditorInfo.IME_ACTION_NEXT || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        Button mEmailSignInButton = dialog.findViewById(R.id.email_sign_in_button);
        mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        mLoginFormView = dialog.findViewById(R.id.login_form);
        mProgressView = dialog.findViewById(R.id.login_progress);

        // Set here so that the first attemptLogin unboxes false rather than null.
        isLogging = false;

        SignInButton signInButton = dialog.findViewById(R.id.sign_in_button);
        signInButton.setSize(SignInButton.SIZE_WIDE);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent signInIntent = mGoogleApiClient.getSignInIntent();
                activityResultLauncher.launch(signInIntent);

            }
        });

        // The client is created asynchronously. Only onCreated makes the Microsoft button visible
        // and attaches the callback, so if setup fails the user sees only the toast.
        MSQASignInClient.create(
                getActivity(),
                new MSQASignInOptions.Builder().setConfigResourceId(R.raw.microsoft_signin).build(),
                new ClientCreatedListener() {
                    @Override
                    public void onCreated(final MSQASignInClient msqaSignInClient) {
                        MSQASignInButton msSignInButton = dialog.findViewById(R.id.ms_sign_in_button);
                        msSignInButton.setVisibility(View.VISIBLE);
                        msSignInButton.setSignInCallback(getActivity(), msqaSignInClient, new OnCompleteListener<MSQAAccountInfo>() {

                            @Override
                            public void onComplete(MSQAAccountInfo msqaAccountInfo, MSQAException e) {
                                // The progress view is shown before the result is checked, so a
                                // failed sign-in relies on error to restore the form.
                                showProgress(true);
                                if (msqaAccountInfo != null) {
                                    // Successfully signed in
                                    attemptMicrosoftSignIn(msqaAccountInfo.getIdToken());

                                } else {
                                    // Failed to signed in
                                    error(R.string.error_try_again, true);
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(MSQAException e) {
                        // Failed to create the client
                        Toast.makeText(getActivity(), "could not set up microsoft sign in", Toast.LENGTH_SHORT).show();
                    }
                });

        claire_form = dialog.findViewById(R.id.email_login_form);
        arrow = dialog.findViewById(R.id.arrow);
        View expend = dialog.findViewById(R.id.claire_expend);
        // Toggles the email form. claire_expended records whether it is open, the arrow icon flips
        // with it, and opening the form moves focus to the email field.
        expend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (claire_expended) {
                    claire_expended = false;
                    claire_form.setVisibility(View.GONE);
                    arrow.setBackgroundResource(R.drawable.ic_arrow_drop_down_white_24dp);
                } else {
                    claire_expended = true;
                    claire_form.setVisibility(View.VISIBLE);
                    arrow.setBackgroundResource(R.drawable.ic_arrow_drop_up_white_24dp);
                    mEmailView.requestFocus();
                }
            }
        });

        // attemptLogin and attemptGoogleSignIn both log to this instance; they can only run after
        // onCreateDialog has set it.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

        return dialog;
    }

    /**
     * Reports a failed attempt as a toast when toast is true, or otherwise as an error on the
     * password field. It then clears isLogging, resets the auth clients and swaps the spinner back
     * for the form. Manual login passes false; Google and Microsoft pass true. The getContext
     * check skips the toast once the fragment is detached.
     */
    public void error(int error, boolean toast) {
        if (toast) {
            if (getContext() != null) {
                Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
            }
        } else {
            mPasswordView.setError(getString(error));
            mPasswordView.requestFocus();
        }
        isLogging = false;

        ClaireApplication.resetAuthClients(getContext());

        showProgress(false);
    }

    private ImageView arrow;
    /**
     * Starts false, so the first tap on the expand view opens the email form.
     */
    private boolean claire_expended = false;
    private LinearLayout claire_form;

    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (missing fields, invalid password), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin() {
        // Repeat submits are dropped while a request is pending. The flag is cleared below on a
        // validation failure, by error, or when login gets the user.
        if (isLogging) {
            return;
        }

        isLogging = true;

        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password, if the user entered one.
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
            cancel = true;
        } else if (!isPasswordValid(password)) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        // Check that an email address was entered.
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
            isLogging = false;
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            showProgress(true);

            Map<String, String> body = new HashMap<>();
            body.put("username", email);
            body.put("password", password);

            ApiClient.getAuthConnector(getString(R.string.auth_api_url)).getToken(body).enqueue(new Callback<Envelope<AuthToken>>() {
                @Override
                public void onResponse(Call<Envelope<AuthToken>> call, Response<Envelope<AuthToken>> response) {
                    // The reply can arrive after the dialog is gone. getString and the views would
                    // then fail, so a detached fragment ignores it.
                    if (!isAdded()) {
                        return;
                    }
                    Envelope<AuthToken> body = response.body();
                    // A non-2xx reply or an empty body is shown as an incorrect password on the
                    // password field, not as a toast.
                    if (!response.isSuccessful() || body == null) {
                        error(R.string.error_incorrect_password, false);
                        return;
                    }

                    // The fields are cleared only after a token is received, before login looks up
                    // the user.
                    mEmailView.setText("");
                    mPasswordView.setText("");

                    // Passing false makes failures inside login also appear on the password field.
                    login(body.getData(new AuthToken()), false);
                }

                @Override
                public void onFailure(Call<Envelope<AuthToken>> call, Throwable t) {
                    if (!isAdded()) {
                        return;
                    }
                    error(R.string.error_try_again, false);
                }
            });

            // login event
            Bundle params = new Bundle();
            // The event is logged when the request is sent, whatever the outcome.
            params.putString("method", "Manual");
            mFirebaseAnalytics.logEvent("login", params);

        }
    }

    /**
     * Exchanges the Google ID token for an app AuthToken at the Google endpoint. It has the same
     * isAdded and response checks as the manual path, but all failures are shown as toasts.
     */
    private void attemptGoogleSignIn(String token) {
        Map<String, String> body = new HashMap<>();
        body.put("id_token", token);
        ApiClient.getAuthConnector(getString(R.string.auth_api_url)).getGoogleToken(body).enqueue(new Callback<Envelope<AuthToken>>() {
            @Override
            public void onResponse(Call<Envelope<AuthToken>> call, Response<Envelope<AuthToken>> response) {
                if (!isAdded()) {
                    return;
                }
                Envelope<AuthToken> body = response.body();
                if (!response.isSuccessful() || body == null) {
                    error(R.string.error_try_again, true);
                    return;
                }
                login(body.getData(new AuthToken()), true);
            }

            @Override
            public void onFailure(Call<Envelope<AuthToken>> call, Throwable t) {
                if (!isAdded()) {
                    return;
                }
                error(R.string.error_try_again, true);
            }
        });

        // login event
        Bundle params = new Bundle();
        // As with manual login, the event is recorded when the request is sent, not when it
        // succeeds.
        params.putString("method", "Google Sign-in");
        mFirebaseAnalytics.logEvent("login", params);
    }

    /**
     * Exchanges the Microsoft ID token at its own endpoint and passes a good reply to login, with
     * failures shown as toasts. This path logs no analytics event.
     */
    private void attemptMicrosoftSignIn(String token) {
        Map<String, String> body = new HashMap<>();
        body.put("id_token", token);
        ApiClient.getAuthConnector(getString(R.string.auth_api_url)).getMicrosoftToken(body).enqueue(new Callback<Envelope<AuthToken>>() {
            @Override
            public void onResponse(Call<Envelope<AuthToken>> call, Response<Envelope<AuthToken>> response) {
                Envelope<AuthToken> body = response.body();
                if (!response.isSuccessful() || body == null) {
                    error(R.string.error_try_again, true);
                    return;
                }
                login(body.getData(new AuthToken()), true);
            }

            @Override
            public void onFailure(Call<Envelope<AuthToken>> call, Throwable t) {
                error(R.string.error_try_again, true);
            }
        });
    }


    /**
     * Finishes sign-in for all three routes. It stores the token before building the auth client
     * that sends getMe, then saves the user, updates the device, applies the language and logs the
     * support desk in with the token's JWT. toast carries the caller's reporting style into any
     * failure here.
     */
    private void login(AuthToken token, final boolean toast) {

        if (getContext() == null) {
            return;
        }

        ClaireApplication.setToken(requireContext(), token.getToken());

        Call<Envelope<User>> userRequest = ClaireApplication.getAuthClient(requireContext()).getMe(new Object());
        userRequest.enqueue(new Callback<Envelope<User>>() {
            @Override
            public void onResponse(Call<Envelope<User>> call, Response<Envelope<User>> response) {
                if (!isAdded()) {
                    return;
                }
                Envelope<User> body = response.body();
                if (!response.isSuccessful() || body == null) {
                    error(R.string.error_try_again, toast);
                    return;
                }
                // login finished
                isLogging = false;

                User user = body.getData(new User());
                ClaireApplication.setUser(requireContext(), user);

                if (getContext() != null) {
                    LoginHelper.updateDevice(getContext());
                }


                // Each getActivity check skips its step if the fragment lost its activity while
                // the request was running.
                if (getActivity() != null) {
                    LocaleHelper.setLocale(getActivity(), user.getLanguageCode());
                }

                if (getActivity() != null) {
                    final Context appContext = getActivity().getApplicationContext();
                    // The exception toast is posted to the main looper so it shows on the UI
                    // thread whichever thread calls back. appContext is captured in advance
                    // because the dialog may already be dismissed by then.
                    ClaireApplication.getDeskInstance(getActivity().getApplication()).loginWithJWTToken(token.getZoho_asap_jwt(), new ZDPortalCallback.SetUserCallback() {

                        @Override
                        public void onUserSetSuccess() {
                        }

                        @Override
                        public void onException(ZDPortalException e) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(appContext, R.string.could_not_connect_to_support, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                }

                // dismissAllowingStateLoss lets the dialog close even if the activity has already
                // saved its state when the reply arrives.
                dismissAllowingStateLoss();
            }

            @Override
            public void onFailure(Call<Envelope<User>> call, Throwable t) {
                if (!isAdded()) {
                    return;
                }
                error(R.string.error_try_again, toast);
            }
        });
    }

    /**
     * A password needs at least five characters: "abcd" (4) is rejected, "abcde" (5) passes.
     */
    private boolean isPasswordValid(String password) {

        return password.length() > 4;
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    private void showProgress(final boolean show) {
        // Shows either the spinner or the form, never both; error calls this with false to bring
        // the form back.
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Adds the dialog through a transaction with a back stack entry and commitAllowingStateLoss,
     * so showing it after the state is saved does not throw. If the transaction throws
     * IllegalStateException, the dialog is simply not shown.
     */
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag).addToBackStack(null);
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            // ignored
        }
    }

}
