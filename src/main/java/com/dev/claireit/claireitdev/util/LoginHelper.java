/*
 * Gathers device details (MAC or fallback id, OS release, model, brand, free space) and sends them
 * asynchronously through the V2 client's updateDevice call; both the response and any failure are
 * ignored.
 */
package com.dev.claireit.claireitdev.util;

import android.content.Context;
import android.os.Build;

import com.dev.claireit.claireitdev.activity.ClaireApplication;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginHelper {
    public static void updateDevice(final Context context) {
        HashMap<String, String> data = new HashMap<>();

        try {
            // If reading the address throws, the key is left out and the rest of the report is
            // still sent.
            data.put("mac_address", new NetworkHelper(context).getMacAddress(context));
        } catch (Exception ignored) {}

        data.put("os_version", android.os.Build.VERSION.RELEASE);
        data.put("model", android.os.Build.MODEL);
        data.put("brand", android.os.Build.BRAND);
        // usable space in MB
        String freeSpace = "???";
        try {
            // Usable bytes are divided by 1,048,576 with integer division, so 5,368,709,120 bytes
            // gives '5120 Mb'. If the files directory is unavailable, the value stays '???'.
            freeSpace = "" + context.getExternalFilesDir(null).getUsableSpace()/(1024 * 1024);
        } catch (Exception ignored) {}
        data.put("free_space",  freeSpace + " Mb");

        ClaireApplication.getClientV2(context).updateDevice(data).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {

            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {

            }
        });
    }
}
