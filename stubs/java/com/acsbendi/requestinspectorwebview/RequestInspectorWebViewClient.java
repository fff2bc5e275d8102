// Stand-in for the RequestInspectorWebView library (not the real library). A small replacement
// on android.webkit: a script put into each page wraps fetch and XMLHttpRequest and reports the
// method, headers and body of every request through a JavaScript interface; shouldInterceptRequest
// matches the report to the WebView's request by URL and method and hands both on as one
// WebViewRequest. Requests the script does not see (pages, images...) come with an empty body.
package com.acsbendi.requestinspectorwebview;

import android.graphics.Bitmap;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RequestInspectorWebViewClient extends WebViewClient {
    private static final String INTERFACE = "RequestInspection";

    /** Wraps XMLHttpRequest and fetch once per page; each request is reported before it is sent. */
    private static final String SCRIPT = "(function() {"
            + "if (window.__requestInspector) return; window.__requestInspector = true;"
            + "var abs = function(u) { return new URL(u, document.baseURI).href; };"
            + "var open = XMLHttpRequest.prototype.open, setHeader = XMLHttpRequest.prototype.setRequestHeader,"
            + " send = XMLHttpRequest.prototype.send;"
            + "XMLHttpRequest.prototype.open = function(method, url) {"
            + " this._ri = {method: String(method).toUpperCase(), url: abs(url), headers: {}};"
            + " return open.apply(this, arguments); };"
            + "XMLHttpRequest.prototype.setRequestHeader = function(name, value) {"
            + " if (this._ri) this._ri.headers[name] = value; return setHeader.apply(this, arguments); };"
            + "XMLHttpRequest.prototype.send = function(body) {"
            + " if (this._ri) " + INTERFACE + ".record(this._ri.url, this._ri.method, JSON.stringify(this._ri.headers),"
            + " typeof body === 'string' ? body : '');"
            + " return send.apply(this, arguments); };"
            + "var fetch = window.fetch; if (!fetch) return;"
            + "window.fetch = function(input, init) {"
            + " init = init || {}; var req = input instanceof Request; var headers = {};"
            + " new Headers(init.headers || (req ? input.headers : undefined)).forEach(function(v, k) { headers[k] = v; });"
            + " " + INTERFACE + ".record(abs(req ? input.url : String(input)),"
            + " String(init.method || (req ? input.method : 'GET')).toUpperCase(), JSON.stringify(headers),"
            + " typeof init.body === 'string' ? init.body : '');"
            + " return fetch.apply(this, arguments); };"
            + "})();";

    /** Requests reported by the script and not yet matched, oldest first. */
    private final List<WebViewRequest> reported = new ArrayList<>();

    public RequestInspectorWebViewClient(WebView webView) {
        webView.addJavascriptInterface(this, INTERFACE);
    }

    /**
     * Called by the page's script (on the WebView's JavaScript thread).
     */
    @JavascriptInterface
    public void record(String url, String method, String headersJson, String body) {
        Map<String, String> headers = new HashMap<>();
        try {
            JSONObject json = new JSONObject(headersJson);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                headers.put(key, json.getString(key));
            }
        } catch (Exception ignored) {
        }
        synchronized (reported) {
            reported.add(new WebViewRequest(url, method, headers, body));
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        view.evaluateJavascript(SCRIPT, null);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        view.evaluateJavascript(SCRIPT, null);
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        String method = request.getMethod();
        Map<String, String> headers = new HashMap<>();
        if (request.getRequestHeaders() != null) {
            headers.putAll(request.getRequestHeaders());
        }
        String body = "";
        synchronized (reported) {
            for (Iterator<WebViewRequest> it = reported.iterator(); it.hasNext(); ) {
                WebViewRequest seen = it.next();
                if (seen.getUrl().equals(url) && seen.getMethod().equalsIgnoreCase(method)) {
                    it.remove();
                    headers.putAll(seen.getHeaders());
                    body = seen.getBody();
                    break;
                }
            }
        }
        return shouldInterceptRequest(view, new WebViewRequest(url, method, headers, body));
    }

    /**
     * Override to answer a request; null (the default) lets the WebView load it itself.
     */
    public WebResourceResponse shouldInterceptRequest(WebView view, WebViewRequest request) {
        return null;
    }
}
