/*
 * Measures the current network and reports it. Run as a background task with two URLs, it collects
 * Wi-Fi signal strength, SSID, a device identifier, TCP connect times and full-response times for
 * both URLs. It then posts the map synchronously through the system client, and any exception
 * during the run drops the whole report silently. getMacAddress is public and can be used after
 * construction alone, without executing the task.
 */
package com.dev.claireit.claireitdev.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.provider.Settings;

import com.dev.claireit.claireitdev.activity.ClaireApplication;

import java.io.Closeable;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetworkHelper extends AsyncTask<String, Void, Void> {
    /**
     * Held weakly, so a queued or running task does not keep the context from being
     * garbage-collected.
     */
    private WeakReference<Context> contextRef;
    private ConnectivityManager connectivityManager;
    private WifiManager wifiManager;

    public NetworkHelper(Context context) {
        connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        contextRef = new WeakReference<>(context);
    }

    @Override
    protected Void doInBackground(String... params) {
        // Requires two parameters in this order: the Claire endpoint, then the outside URL.
        runBenchmark(params[0], params[1]);
        return null;
    }

    private void runBenchmark(String claire_endpoint, String ping) {
        try {
            Context context = contextRef.get();
            Map<String, Object> data = new HashMap<>();
            data.put("wifi_strength", getWifiStrength());
            data.put("wifi_name", getWifiName());
            data.put("mac_address", getMacAddress(context));
            data.put("ping_claire", ping(claire_endpoint));
            data.put("ping_outside", ping(ping));
            data.put("delay_claire", getResponseTime(claire_endpoint));
            data.put("delay_outside", getResponseTime(ping));
            // The blocking execute() is used because this already runs on the task's background
            // thread.
            ClaireApplication.getSystemClient(context).postNetworkMetrics(data).execute();
        } catch (Exception ignored) {
        }
    }

    private float getWifiStrength() {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Returns the RSSI in dBm as a float.
        return wifiInfo.getRssi();
    }

    private String getWifiName() {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Android reports '<unknown ssid>' when the name is hidden, so the name is then taken from
        // the active network's extra info.
        if (wifiInfo.getSSID().equalsIgnoreCase("<unknown ssid>")) {
            // fall back to the active network's extra info
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                if (info.getExtraInfo() != null) {
                    return info.getExtraInfo().replace("\"", "");
                }
            }
            return "unknown wifi";
        } else {
            // Android wraps SSIDs in double quotes; they are stripped so only the bare name is
            // sent.
            return wifiInfo.getSSID().replace("\"", "");
        }
    }

    public String getMacAddress(Context context) {
        String macAddress = wifiManager.getConnectionInfo().getMacAddress();

        // This fixed address is what Android returns when the real one is hidden, so the network
        // interfaces are scanned instead.
        if (macAddress.equals("02:00:00:00:00:00")) {
            try {
                List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface netInterface : interfaces) {
                    // Takes the first interface that is up and whose name contains 'wlan' or
                    // 'eth'; only that one is tried.
                    if ((netInterface.getName().toLowerCase().contains("wlan") || netInterface.getName().toLowerCase().contains("eth")) && netInterface.isUp()) {
                        byte[] mac = netInterface.getHardwareAddress();
                        if (mac == null) {
                            // A missing hardware address jumps to the catch, ending the scan
                            // without trying later interfaces.
                            throw new Exception();
                        }

                        StringBuilder buf = new StringBuilder();
                        for (byte aMac : mac)
                            buf.append(String.format("%02X:", aMac));
                        if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);

                        return buf.toString();
                    }
                }
            } catch (Exception ignored) {}

            if (macAddress.equals("02:00:00:00:00:00") || macAddress.equals("")) {
                // We fallback to returning the android id if everything else fails.
                macAddress = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        }
        return macAddress;
    }


    /**
     * Times only a TCP connection to the URL's host on port 443, whatever scheme or port the URL
     * names; nothing is sent. Returns 999 ms when parsing or connecting fails.
     */
    private float ping(String url) {
        float time = 999f;
        try {
            long timeBegin = System.currentTimeMillis();
            URL finalUrl = new URL(url);
            Socket socket = new Socket(finalUrl.getHost(), 443);
            socket.close();
            long timeEnd = System.currentTimeMillis();

            time = (float) (timeEnd - timeBegin);
        } catch (Exception ignored) {}

        return time;
    }

    /**
     * Times URL parsing, connecting and fetching the content, stopping the clock before the
     * content is closed; 999 ms signals failure, as in ping.
     */
    private float getResponseTime(String url){
        float time = 999f;
        try {
            long timeBegin = System.currentTimeMillis();
            URL finalUrl = new URL(url);
            URLConnection myConnection = finalUrl.openConnection();
            try {
                myConnection.connect();
                Object content = myConnection.getContent();
                long timeEnd = System.currentTimeMillis();

                time = (float) (timeEnd - timeBegin);
                if (content instanceof Closeable) {
                    ((Closeable) content).close();
                }
            } finally {
                // Disconnecting in finally releases the HTTP connection even when getContent
                // throws.
                if (myConnection instanceof HttpURLConnection) {
                    ((HttpURLConnection) myConnection).disconnect();
                }
            }
        } catch (Exception ignored) {}

        return time;
    }
}
