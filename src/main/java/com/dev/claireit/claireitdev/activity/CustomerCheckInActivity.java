/*
 * Runs a customer check-in for one appointment in a WebView, in three asynchronous steps started
 * from onCreate. It loads the appointment's car checks, turns every question item into a
 * CommunicationResult, and posts them to the desk service in tablet mode to get a communication
 * key. It then opens the check-in web page with that key in the URL fragment and intercepts the
 * page's answer POSTs, resending them with a tablet-mode flag. A 200 answer closes the activity.
 * Any failed step shows the retry button, which restarts from the first step, and a back press
 * must be confirmed in a dialog.
 */
package com.dev.claireit.claireitdev.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.acsbendi.requestinspectorwebview.RequestInspectorWebViewClient;
import com.acsbendi.requestinspectorwebview.WebViewRequest;
import com.dev.claireit.claireitdev.R;
import com.dev.claireit.claireitdev.model.Checks;
import com.dev.claireit.claireitdev.model.CommunicationResult;
import com.dev.claireit.claireitdev.model.DeskCommunication;
import com.dev.claireit.claireitdev.model.Envelope;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CustomerCheckInActivity extends AppCompatActivity {
    /**
     * Intent extra with the appointment id; a missing extra reads as 0, and any value below 1
     * closes the activity at once.
     */
    public static final String APPOINTMENT_ID = "com.claireit.CustomerCheckInActivity.APPOINTMENT_ID";

    private View mProgressView;
    private WebView webview;
    private Button retry;

    /**
     * Lets anonymous classes reach the activity, where a plain this would mean the callback
     * object.
     */
    private final CustomerCheckInActivity self = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int appointmentID = getIntent().getIntExtra(APPOINTMENT_ID, 0);
        if (appointmentID < 1) {
            finish();
            // Returning here skips the layout and views, so no later code runs against unset
            // fields.
            return;
        }

        setContentView(R.layout.activity_check_in);
        this.mProgressView = findViewById(R.id.progress_bar);
        this.retry = findViewById(R.id.retry_button);
        this.webview = findViewById(R.id.checkin_webview);

        // Retry restarts the whole chain from loading checks, even when only the desk step failed.
        retry.setOnClickListener(view -> loadQuestionResultIDs());

        // Enabled from the start, so every back press shows the dialog instead of leaving; only
        // the confirm button finishes, and cancelling the dialog keeps the check-in open.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                new AlertDialog.Builder(self)
                    .setMessage(getString(R.string.confirm_abort_check_in))
                        .setPositiveButton(getString(R.string.confirm), (dialog, which) -> self.finish())
                        .setOnCancelListener(null)
                        .show();
            }
        };
        // Registered with the activity as lifecycle owner, so the callback is removed when the
        // activity is destroyed.
        self.getOnBackPressedDispatcher().addCallback(self, callback);
        this.loadQuestionResultIDs();
    }

    private void loadQuestionResultIDs() {
        // Progress shows while the web page and retry button hide, the state kept for each pending
        // request.
        mProgressView.setVisibility(View.VISIBLE);
        webview.setVisibility(View.GONE);
        retry.setVisibility(View.GONE);
        HashMap<String, Object> params = new HashMap<>();
        // Reads the same extra again; onCreate has already checked that it is at least 1.
        params.put("appointment_id", getIntent().getIntExtra(APPOINTMENT_ID, 0));
        ClaireApplication.getClientV2(this).getCarChecks(params).enqueue(new Callback<Envelope<Checks>>() {
            @Override
            public void onResponse(Call<Envelope<Checks>> call, Response<Envelope<Checks>> response) {
                Envelope<Checks> envelope = response.body();
                if (response.isSuccessful() && envelope != null) {
                    // Flattens all checks into one list with one CommunicationResult per question
                    // item id, e.g. two checks with 3 and 2 items give 5 results in check order.
                    createDeskComm(envelope.getData(new Checks()).getChecks().stream()
                            .flatMap(check -> check.getQuestion_items().stream().map(questionItem -> new CommunicationResult(questionItem.getId())))
                            .collect(Collectors.toList()));
                } else {
                    // An unsuccessful status or an empty body is handled like a network failure.
                    showRetry();
                }
            }

            @Override
            public void onFailure(Call<Envelope<Checks>> call, Throwable t) {
                showRetry();
            }
        });
    }

    private void createDeskComm(List<CommunicationResult> questions) {
        mProgressView.setVisibility(View.VISIBLE);
        webview.setVisibility(View.GONE);
        retry.setVisibility(View.GONE);
        Map<String, Object> params = new HashMap<>();
        params.put("appointment_id", getIntent().getIntExtra(APPOINTMENT_ID, 0));
        // Asks the desk service to create the communication for tablet use; the response then
        // carries the tablet mode key used below.
        params.put("user_tablet_mode", true);
        params.put("questions", questions);
        ClaireApplication.getDeskClient(this).create(params).enqueue(new Callback<Envelope<DeskCommunication>>() {
            @Override
            public void onResponse(Call<Envelope<DeskCommunication>> call, Response<Envelope<DeskCommunication>> response) {
                Envelope<DeskCommunication> envelope = response.body();
                if (response.isSuccessful() && envelope != null) {
                    DeskCommunication deskCommunication = envelope.getData(new DeskCommunication());
                    // The key from the response is the only data the web page receives from this
                    // activity.
                    showWebView(deskCommunication.getUser_tablet_mode_key());
                } else {
                    showRetry();
                }
            }

            @Override
            public void onFailure(Call<Envelope<DeskCommunication>> call, Throwable t) {
                showRetry();
            }
        });
    }

    private void showWebView(String deskCommunicationKey) {
        // JavaScript is enabled because the check-in page runs as a script in the WebView.
        webview.getSettings().setJavaScriptEnabled(true);
        // This client exposes each request's method, headers and body, which the interception
        // below resends.
        webview.setWebViewClient(new RequestInspectorWebViewClient(webview) {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebViewRequest request) {
                try {
                    // Re-send the answer request ourselves with "user_tablet_mode" added to the JSON body
                    if (request.getUrl().contains("/customers/set_answer") && request.getMethod().equals("POST")) {
                        HttpURLConnection urlConnection = (HttpURLConnection)URI.create(request.getUrl()).toURL().openConnection();
                        urlConnection.setRequestMethod(request.getMethod());
                        urlConnection.setDoOutput(true);
                        urlConnection.setDoInput(true);

                        // Copies every header of the page's request so the resent one carries the
                        // same ones.
                        for (Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
                            urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
                        }

                        // An empty body sends nothing and skips the flag insertion.
                        if (!request.getBody().isEmpty()) {
                            OutputStream outputStream = urlConnection.getOutputStream();
                            OutputStreamWriter writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
                            // The pattern is anchored at the first character, so only a body
                            // starting with "{" gets the flag, e.g. {"answer":1} becomes
                            // {"user_tablet_mode":true,"answer":1}; any other body is sent
                            // unchanged.
                            writer.write(request.getBody().replaceFirst("^\\{", "\\{\"user_tablet_mode\":true,"));
                            writer.flush();
                            writer.close();
                            outputStream.close();
                        }

                        urlConnection.connect();

                        // An error status has its body on the error stream, so it is passed on
                        // instead of letting the WebView send the answer a second time.
                        int responseCode = urlConnection.getResponseCode();
                        InputStream bodyStream = responseCode >= 400 ? urlConnection.getErrorStream() : urlConnection.getInputStream();
                        // A response without a body stream gets an empty stream so the
                        // WebResourceResponse still has data to read.
                        if (bodyStream == null) {
                            bodyStream = new ByteArrayInputStream(new byte[0]);
                        }
                        BufferedInputStream inputStream = new BufferedInputStream(bodyStream);

                        // MIME type and encoding come from the server's Content-Type and
                        // Content-Encoding headers.
                        WebResourceResponse response = new WebResourceResponse(
                                urlConnection.getContentType(),
                                urlConnection.getContentEncoding(),
                                inputStream
                        );

                        // A 200 gets an explicit status and the copied headers, and an error
                        // keeps its status. A saved answer also ends the check-in by closing this
                        // activity.
                        if (responseCode >= 400 && responseCode <= 599) {
                            String reason = urlConnection.getResponseMessage();
                            // A missing or blank reason phrase becomes "Error", so a non-empty
                            // phrase is always set.
                            response.setStatusCodeAndReasonPhrase(responseCode, reason == null || reason.trim().isEmpty() ? "Error" : reason);
                        }
                        if (responseCode == 200) {
                            response.setStatusCodeAndReasonPhrase(200, "OK");
                            Map<String, String> headers = new HashMap<>();
                            for (Map.Entry<String, List<String>> entry : urlConnection.getHeaderFields().entrySet()) {
                                // Headers with several values are joined with commas into the
                                // single string per name the WebView expects.
                                headers.put(entry.getKey(), String.join(",", entry.getValue()));
                            }
                            response.setResponseHeaders(headers);
                            finish();
                        }

                        return response;
                    }
                } catch (Exception e) {
                }
                // Reached for requests that do not match and when the resend throws before
                // returning; the superclass then decides how the request is handled.
                return super.shouldInterceptRequest(view, request);
            }
        });
        // The key goes after "#", in the URL fragment, where the page's script can read it.
        webview.loadUrl(getString(R.string.desk_check_in_url) + "#" + deskCommunicationKey);
        webview.setVisibility(View.VISIBLE);
        mProgressView.setVisibility(View.GONE);
    }

    /**
     * Shared failure state for both API steps: a toast, hidden page and progress, and the retry
     * button visible.
     */
    private void showRetry() {
        Toast.makeText(this, getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
        mProgressView.setVisibility(View.GONE);
        webview.setVisibility(View.GONE);
        retry.setVisibility(View.VISIBLE);
    }
}
