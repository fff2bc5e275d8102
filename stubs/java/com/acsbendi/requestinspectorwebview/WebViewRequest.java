// Stand-in for the RequestInspectorWebView library (not the real library).
package com.acsbendi.requestinspectorwebview;

import java.util.Map;

/**
 * One request made by the page: its URL, method, headers and body ("" when there is none or
 * when the page's script did not report it).
 */
public class WebViewRequest {
    private final String url;
    private final String method;
    private final Map<String, String> headers;
    private final String body;

    public WebViewRequest(String url, String method, Map<String, String> headers, String body) {
        this.url = url;
        this.method = method;
        this.headers = headers;
        this.body = body;
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getBody() {
        return body;
    }
}
