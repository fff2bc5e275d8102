/*
 * Runs the sign-in screen, which offers three routes: the email and password form, Google sign-in
 * and Microsoft sign-in. Each route trades its credentials with the auth API for an AuthToken and
 * then hands off to login(). login() stores the token, fetches the current user and signs the user
 * into the support desk portal with the token's JWT. It then runs a version check that ends either
 * in an update dialog or in goToDashboard(). showProgress() swaps the form for the spinner while
 * requests run, and error() undoes an attempt by resetting isLogging and the auth clients.
 * onCreate also asks for missing runtime permissions and queues a barcode scanner module install.
 */
package com.dev.claireit.claireitdev.activity;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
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
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.dev.claireit.claireitdev.R;
import com.dev.claireit.claireitdev.model.AuthToken;
import com.dev.claireit.claireitdev.model.Envelope;
import com.dev.claireit.claireitdev.model.User;
import com.dev.claireit.claireitdev.model.Version;
import com.dev.claireit.claireitdev.retrofit.ApiClient;
import com.dev.claireit.claireitdev.util.LocaleHelper;
import com.dev.claireit.claireitdev.util.LoginHelper;
import com.dev.claireit.claireitdev.util.Parser;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.moduleinstall.ModuleInstall;
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;
import com.microsoft.quickauth.signin.ClientCreatedListener;
import com.microsoft.quickauth.signin.MSQAAccountInfo;
import com.microsoft.quickauth.signin.MSQASignInClient;
import com.microsoft.quickauth.signin.MSQASignInOptions;
import com.microsoft.quickauth.signin.callback.OnCompleteListener;
import com.microsoft.quickauth.signin.error.MSQAException;
import com.microsoft.quickauth.signin.view.MSQASignInButton;
import com.zoho.desk.asap.api.ZDPortalCallback;
import com.zoho.desk.asap.api.ZDPortalException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity {

    private FirebaseAnalytics mFirebaseAnalytics;

    // UI references.
    private EditText mEmailView;
    private EditText mPasswordView;
    private View mProgressView;
    private View mLoginFormView;
    /**
     * Guards the manual form against a second submit while a request is in flight. Only
     * attemptLogin sets it to true; error(), failed validation and a successful getMe clear it.
     */
    private Boolean isLogging;
    private GoogleSignInClient mGoogleApiClient;
    /**
     * Request code passed to requestPermissions in getRights and matched again in
     * onRequestPermissionsResult.
     */
    public static final int GET_RIGHTS = 2;

    /**
     * Anonymous listeners and callbacks below use this reference, because inside them "this" would
     * mean the listener and not the activity.
     */
    private LoginActivity self = this;
    private LinearLayout claire_form;
    /**
     * Starts false, so the first tap on the expander shows the email form and the next tap hides
     * it again.
     */
    private boolean claire_expended = false;
    private ImageView arrow;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            // The title gets " 405" appended, the same constant that askForUpdates compares the
            // server's version labels against.
            getSupportActionBar().setTitle(getString(R.string.title_activity_dashboard) + " 405");
        }else if(getActionBar() != null) {
            getActionBar().setDisplayShowTitleEnabled(true);
            getActionBar().setTitle(getString(R.string.title_activity_dashboard) + " 405");
        }
        mEmailView = findViewById(R.id.email);

        mPasswordView = findViewById(R.id.password);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // IME_NULL is what a hardware Enter key reports, so Enter, Go and Next all submit
                // the form. Returning true consumes the event, so Next does not also move focus.
                if (id == EditorInfo.IME_ACTION_GO || id == EditorInfo.IME_NULL || id == EditorInfo.IME_ACTION_NEXT) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        Button mEmailSignInButton = findViewById(R.id.email_sign_in_button);
        mEmailSignInButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        mLoginFormView = findViewById(R.id.login_form);
        mProgressView = findViewById(R.id.login_progress);
        isLogging = false;


        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.client_id))
                .requestEmail()
                .requestProfile()
                .build();
        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleApiClient = GoogleSignIn.getClient(this, gso);

        // AndroidX requires launchers to be registered before the activity is started, so this has
        // to stay in onCreate and not move into the button's click handler.
        ActivityResultLauncher<Intent> signInLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // The spinner is shown before the result is inspected. A cancelled picker
                        // yields a failed task, so getResult throws ApiException, and error()
                        // hides the spinner again with a toast.
                        showProgress(true);
                        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(result.getData());
                        try {
                            GoogleSignInAccount account = task.getResult(ApiException.class);
                            if(account != null)
                                attemptGoogleSignIn(account.getIdToken());
                            else
                                error(R.string.error_try_again, true);
                        } catch (ApiException e) {
                            error(R.string.error_try_again, true);
                        }
                    }
                });
        SignInButton gsbtn = findViewById(R.id.sign_in_button);
        gsbtn.setSize(SignInButton.SIZE_WIDE);
        gsbtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent signInIntent = mGoogleApiClient.getSignInIntent();
                signInLauncher.launch(signInIntent);
            }
        });

        MSQASignInOptions options = new MSQASignInOptions.Builder()
                .setConfigResourceId(R.raw.microsoft_signin)
                .build();

        // The client is created asynchronously. The Microsoft button is only made visible and
        // wired up inside onCreated, once a client exists to pass to setSignInCallback.
        MSQASignInClient.create(this, options, new ClientCreatedListener() {
            @Override
            public void onCreated(MSQASignInClient client) {
                MSQASignInButton button = (MSQASignInButton) findViewById(R.id.ms_sign_in_button);
                button.setVisibility(View.VISIBLE);
                button.setSignInCallback(self, client, new OnCompleteListener<MSQAAccountInfo>() {
                    @Override
                    public void onComplete(MSQAAccountInfo accountInfo, MSQAException exception) {
                        // As on the Google path, a null accountInfo means sign-in did not
                        // complete, and error() with isExternal true shows a toast and hides the
                        // spinner.
                        showProgress(true);
                        if (accountInfo != null) {
                            attemptMicrosoftSignIn(accountInfo.getIdToken());
                        } else {
                            error(R.string.error_try_again, true);
                        }
                    }
                });
            }

            @Override
            public void onError(MSQAException exception) {
                // On setup failure the exception message is written into the email field and shown
                // as a toast. The sign-in button is not touched here.
                mEmailView.setText(exception.getMessage());
                Toast.makeText(self, "could not set up microsoft sign in:" + exception.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        claire_form = (LinearLayout) findViewById(R.id.email_login_form);
        arrow = (ImageView)  findViewById(R.id.arrow);
        findViewById(R.id.claire_expend).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // Toggles the collapsible email form and swaps the arrow icon to match. Focus goes
                // to the email field only when the form opens.
                if (claire_expended){
                    claire_expended = false;
                    claire_form.setVisibility(View.GONE);
                    arrow.setBackgroundResource(R.drawable.ic_arrow_drop_down_white_24dp);
                }else{
                    claire_expended = true;
                    claire_form.setVisibility(View.VISIBLE);
                    arrow.setBackgroundResource(R.drawable.ic_arrow_drop_up_white_24dp);
                    mEmailView.requestFocus();
                }

            }
        });

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Runs on every onCreate. getRights only asks for permissions that are still missing, so a
        // repeat launch with everything granted shows no system dialog.
        getRights();
        // Shows a fixed, informational policy text. The single Close button only dismisses the
        // dialog.
        findViewById(R.id.user_data_policy_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(self)
                        .setPositiveButton(R.string.close, null)
                        .setTitle("User Data Policy")
                        .setMessage("The Claire application collects/transmits/syncs/stores the following data\n\n- Name, email address, phone number, Car VIN, Car related photos or videos, to enable communication between the Mechanic, Receptionist and Car owner. \n\n- All the personal used data is only accessible for the license owner or subprocessors of the app or the driver/owner of the Car. \n\n- These data are NOT publicly accessible.\n\n- Other data collected like, use of the app, crash reports, version number, etc... are only for internal use to optimize the application and support.\n\n")
                        .show();
            }
        });
        sendUrgentModuleInstallRequest();
    }

    /**
     * Queues a download of the barcode scanner module so the scanner is available later without a
     * wait. The returned task is not observed, so install success or failure has no effect on this
     * screen.
     */
    private void sendUrgentModuleInstallRequest(){
        GmsBarcodeScanner gmsBarcodeScanner = GmsBarcodeScanning.getClient(LoginActivity.this);

        ModuleInstallRequest moduleInstallRequest = ModuleInstallRequest.newBuilder()
                // Add all the required APIs clients to this installation request.
                .addApi(gmsBarcodeScanner)
                .build();

        ModuleInstall.getClient(LoginActivity.this)
                .installModules(moduleInstallRequest);
    }

    /**
     * Builds the request list only from permissions not yet granted. WRITE_EXTERNAL_STORAGE is
     * only requested up to SDK 28. For example, if only CAMERA is missing, the request array is
     * just {CAMERA}, and an empty list skips the system dialog entirely.
     */
    private void getRights(){
        List<String> permissions = new ArrayList();
        if (ActivityCompat.checkSelfPermission(this, ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(ACCESS_COARSE_LOCATION);
        }
        if (ActivityCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(ACCESS_FINE_LOCATION);
        }
        if(Build.VERSION.SDK_INT <= 28) {
            if (ActivityCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(WRITE_EXTERNAL_STORAGE);
            }
        }
        if (ActivityCompat.checkSelfPermission(this, READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(READ_EXTERNAL_STORAGE);
        }
        if (ActivityCompat.checkSelfPermission(this, CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(CAMERA);
        }
        if (ActivityCompat.checkSelfPermission(this, RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(RECORD_AUDIO);
        }
        if(!permissions.isEmpty()){
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]),GET_RIGHTS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a denial of WRITE_EXTERNAL_STORAGE leads anywhere; denials of the other permissions
        // are accepted silently. On SDK above 28 that permission is never requested, so it never
        // appears in the array and this branch does not fire.
        switch (requestCode) {
            case GET_RIGHTS: {
                for(int i=0; i< permissions.length; i++) {
                    // Stops at the first match, since each permission appears in the request at
                    // most once.
                    if(permissions[i].equals(WRITE_EXTERNAL_STORAGE)){
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            getMandatoryRights();
                        }
                        break;
                    }
                }
            }break;
        }
    }

    /**
     * Rechecks the permission before showing anything, so a grant made in the meantime skips the
     * dialog.
     */
    private void getMandatoryRights(){
        if (ActivityCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The dialog cannot be cancelled and its only button opens this app's system settings
            // page. That button also calls finish(), so the user has to relaunch after changing
            // the setting.
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage(getString(R.string.write_storage_permission_required))
                    .setTitle(getString(R.string.permission_required))
                    .setPositiveButton(getString(R.string.open_settings), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // FLAG_ACTIVITY_NEW_TASK puts the settings page in its own task, since
                            // this activity finishes right after starting it.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                            finish();
                        }
                    })
                    .show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Asks the system client for the server's version info. The response callback forwards the
     * success flag and body as they are, so a non-2xx reply or empty body still reaches the
     * dashboard through askForUpdates. Only a network failure goes to error(), where googleSignIn
     * chooses a toast over the password field.
     */
    private void checkForUpdate(final User user, final boolean googleSignIn){
        ClaireApplication.getSystemClient(this).getVersioning().enqueue(new Callback<Envelope<Version>>() {
            @Override
            public void onResponse(@NonNull Call<Envelope<Version>> call, @NonNull Response<Envelope<Version>> response) {
                final boolean success = response.isSuccessful();
                final Envelope<Version> data = response.body();
                askForUpdates(user, success, data);
            }

            @Override
            public void onFailure(@NonNull Call<Envelope<Version>> call, @NonNull Throwable t) {
                error(R.string.error_try_again, googleSignIn);
            }
        });
    }

    /**
     * The minimum label is checked before the current label, and each check returns once a dialog
     * is shown. Example: minimum "410" opens the forced dialog with only Update. Minimum "400"
     * with label "406" opens the optional dialog with Yes and No. Both at or below 405, empty
     * labels, or an unsuccessful response fall through to goToDashboard.
     */
    private void askForUpdates(final User user, final boolean success, final Envelope<Version> data){
        if(success && data != null){
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button opens the store. The market: scheme is tried
                        // first, and the web store URL is the fallback when no app handles it.
                        // After either, the spinner is hidden but the dashboard is not opened, so
                        // the user stays on this screen. Any other button, which here can only be
                        // No, continues to the dashboard.
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                final String appPackageName = getPackageName();
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                                showProgress(false);
                                break;
                            default:
                                goToDashboard(user);
                                break;
                        }
                    }
                };
                Version version = data.getData(new Version());
                // Stays empty unless the server sent remarks. In that case a blank line and the
                // note are appended to whichever dialog message is shown.
                String noteString = "";
                if(!version.getRemarks().isEmpty()){
                    noteString = "\n\n" + getString(R.string.note) + " : " + version.getRemarks();
                }
                if(!version.getMinimum_label().isEmpty()){
                    if(Parser.parseInt(version.getMinimum_label()) > 405){
                        new AlertDialog.Builder(self)
                                .setCancelable(false)
                                .setMessage(getString(R.string.outdated_version) + noteString)
                                .setPositiveButton(getString(R.string.update), dialogClickListener)
                                .show();
                        return;
                    }
                }
                if(!version.getLabel().isEmpty()){
                    if(Parser.parseInt(version.getLabel()) > 405){
                        new AlertDialog.Builder(self)
                                .setCancelable(false)
                                .setMessage(getString(R.string.new_version_available) + noteString)
                                .setPositiveButton(getString(R.string.yes), dialogClickListener)
                                .setNegativeButton(getString(R.string.no), dialogClickListener)
                                .show();
                        return;
                    }
                }
        }
        goToDashboard(user);
    }

    /**
     * Before leaving, this clears the app's external Documents folder one level deep: it deletes
     * each subfolder's children, then the subfolder. Each level has its own catch, so a failure on
     * one entry does not stop the rest or block sign-in. File.delete on a folder that still has
     * contents just returns false, and a plain file at the top level has no children to list, so
     * its exception is caught and the file is left in place.
     */
    private void goToDashboard(User user){
        try {
            for (File dir : getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).listFiles()) {
                try {
                    for (File child : dir.listFiles()) {
                        try {
                            child.delete();
                        }catch (Exception e){}
                    }
                    dir.delete();
                }catch (Exception e){}
            }
        }catch (Exception e){}
        // Tags later crash reports with the signed-in user's id, prefixed with "user-".
        FirebaseCrashlytics.getInstance().setUserId("user-" + user.getId());
        LoginHelper.updateDevice(getApplicationContext());
        // The user and locale are stored before DashboardActivity is started. This activity is not
        // finished, so showProgress(false) restores the form if the user navigates back.
        ClaireApplication.setUser(this, user);
        LocaleHelper.setLocale(this, user.getLanguageCode());
        startActivity(new Intent(self, DashboardActivity.class));
        showProgress(false);
    }

    /**
     * Common exit for every failed attempt. isExternal true gives a toast, which the Google and
     * Microsoft paths use. False puts the message on the password field and focuses it, which the
     * manual form uses. In every case it clears isLogging, resets the auth clients built from any
     * stored token, and hides the spinner.
     */
    public void error(int resId, boolean isExternal){
        if(isExternal){
            Toast.makeText(self, resId, Toast.LENGTH_SHORT).show();
        }else{
            mPasswordView.setError(getString(resId));
            mPasswordView.requestFocus();
        }
        isLogging = false;
        ClaireApplication.resetAuthClients(this);
        showProgress(false);
    }

    private void attemptLogin() {
        // A tap while a request is pending is ignored. The flag is cleared again by error(), by
        // failed validation below, or once getMe succeeds.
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

        // Both fields are validated before returning, so every problem is flagged at once rather
        // than one per submit.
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

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
            // Without this reset, the next submit would return early at the isLogging guard.
            isLogging = false;
        } else {
                showProgress(true);
                Map<String,String> jsonParams = new HashMap<>();
                jsonParams.put("username", email);
                jsonParams.put("password", password);
                ApiClient.getAuthConnector(getString(R.string.auth_api_url)).getToken(jsonParams).enqueue(new Callback<Envelope<AuthToken>>() {
                    @Override
                    public void onResponse(@NonNull Call<Envelope<AuthToken>> call, @NonNull Response<Envelope<AuthToken>> response) {
                        final Envelope<AuthToken> data = response.body();
                        if(response.isSuccessful() && data != null){
                            // The fields are cleared only after the server accepted the
                            // credentials. On a failed reply they keep their contents so the user
                            // can correct them.
                            mEmailView.setText("");
                            mPasswordView.setText("");
                            login(data.getData(new AuthToken()), false);
                        }else{
                            // Any non-2xx reply or empty body is reported as a wrong password
                            // under the password field.
                            error(R.string.error_incorrect_password, false);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<Envelope<AuthToken>> call, @NonNull Throwable t) {
                        error(R.string.error_try_again, false);
                    }
                });
                // The analytics event is logged as soon as the request is queued, so it counts
                // attempts, not successful logins.
                Bundle bundle = new Bundle();
                bundle.putString("method", "Manual");
                mFirebaseAnalytics.logEvent("login", bundle);

        }
    }

    /**
     * Exchanges the Google ID token for the app's AuthToken. true is passed to login and error(),
     * so later failures show as toasts and not on the password field.
     */
    private void attemptGoogleSignIn(String token){
        Map<String,String> jsonParams = new HashMap<>();
        jsonParams.put("id_token", token);
        ApiClient.getAuthConnector(getString(R.string.auth_api_url)).getGoogleToken(jsonParams).enqueue(new Callback<Envelope<AuthToken>>() {
            @Override
            public void onResponse(@NonNull Call<Envelope<AuthToken>> call, @NonNull Response<Envelope<AuthToken>> response) {
                final Envelope<AuthToken> data = response.body();
                if(response.isSuccessful() && data != null){
                    login(data.getData(new AuthToken()), true);
                }else{
                    error(R.string.error_try_again, true);
                }
            }

            @Override
            public void onFailure(@NonNull Call<Envelope<AuthToken>> call, @NonNull Throwable t) {
                error(R.string.error_try_again, true);
            }
        });
    }

    /**
     * Same exchange as attemptGoogleSignIn, posted to the Microsoft endpoint. It also passes true
     * for the googleSignIn flag, so its errors surface as toasts too.
     */
    private void attemptMicrosoftSignIn(String token){
        Map<String,String> jsonParams = new HashMap<>();
        jsonParams.put("id_token", token);
        ApiClient.getAuthConnector(getString(R.string.auth_api_url)).getMicrosoftToken(jsonParams).enqueue(new Callback<Envelope<AuthToken>>() {
            @Override
            public void onResponse(@NonNull Call<Envelope<AuthToken>> call, @NonNull Response<Envelope<AuthToken>> response) {
                final Envelope<AuthToken> data = response.body();
                if(response.isSuccessful() && data != null){
                    login(data.getData(new AuthToken()), true);
                }else{
                    error(R.string.error_try_again, true);
                }
            }

            @Override
            public void onFailure(@NonNull Call<Envelope<AuthToken>> call, @NonNull Throwable t) {
                error(R.string.error_try_again, true);
            }
        });
    }

    private void login(final AuthToken authToken, final boolean googleSignIn){
        // The token is stored before getAuthClient is called, so the getMe request is built after
        // the new token is in place.
        ClaireApplication.setToken(this, authToken.getToken());
        ClaireApplication.getAuthClient(this).getMe(new Object()).enqueue(new Callback<Envelope<User>>() {
            @Override
            public void onResponse(@NonNull Call<Envelope<User>> call, @NonNull Response<Envelope<User>> response) {
                final Envelope<User> data = response.body();
                if(response.isSuccessful() && data != null){
                    // The credentials are confirmed at this point, so the manual form's guard is
                    // released before the portal login and version check.
                    isLogging = false;
                    final User user = data.getData(new User());
                    // Both outcomes of the portal login continue to checkForUpdate. A portal
                    // failure only adds a toast, so sign-in never depends on the support portal.
                    // runOnUiThread moves the work back to the main thread because these callbacks
                    // are not guaranteed to arrive there, and checkForUpdate's path ends in
                    // dialogs and view changes.
                    ClaireApplication.getDeskInstance(getApplication()).loginWithJWTToken(authToken.getZoho_asap_jwt(), new ZDPortalCallback.SetUserCallback() {
                        @Override
                        public void onUserSetSuccess() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    checkForUpdate(user, googleSignIn);
                                }
                            });
                        }
                        @Override
                        public void onException(ZDPortalException exception) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(self, R.string.could_not_connect_to_support, Toast.LENGTH_SHORT).show();
                                    checkForUpdate(user, googleSignIn);
                                }
                            });
                        }
                    });
                } else{
                    error(R.string.error_try_again, googleSignIn);
                }
            }

            @Override
            public void onFailure(@NonNull Call<Envelope<User>> call, @NonNull Throwable t) {
                error(R.string.error_try_again, googleSignIn);
            }
        });
    }

    /**
     * Only a length rule of more than four characters is enforced here; everything else is judged
     * by the server.
     */
    private boolean isPasswordValid(String password) {
        return password.length() > 4;
    }

    /**
     * The form and the spinner are always shown as opposites, so hiding the spinner brings the
     * form back.
     */
    private void showProgress(final boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
    }
}
