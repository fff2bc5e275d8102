// Stand-in for the help-desk portal SDK (not the real SDK). It talks to the portal at the app's
// string resource desk_portal_url (res/values/urls.xml; the backend stand-in serves it under
// /portal/): loginWithJWTToken trades the log-in answer's JWT for a portal access token, kept in
// SharedPreferences; the other stand-in classes send their calls through post(). Calls carry the
// portal language (ZDPortalConfiguration.setLanguage) as Accept-Language; get() reads the portal's
// help-desk data (widgets, articles, topics, tickets). At sign-in it also keeps the portal's chat
// settings (v1/chats: the bots of the group chat, the answer bot and business messaging) and starts
// the live-chat module on them (ZDPortalLiveChat.init; initDesk starts it on the kept ones).
// Callbacks arrive on the main thread.
package com.zoho.desk.asap.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zoho.desk.asap.api.util.ZohoDeskAPIImpl;
import com.zoho.desk.asap.common.ZDPortalConfiguration;
import com.zoho.desk.asap.livechat.ZDPortalLiveChat;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Map;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ZohoDeskPortalSDK {
    private static final String PREFERENCES = "desk_portal";
    private static final String ACCESS_TOKEN = "access_token";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private static ZohoDeskPortalSDK instance;

    private Context context;
    private long orgId;
    private String appId;
    private DataCenter dataCenter;

    public enum DataCenter {
        EU
    }

    /**
     * The SDK's log switch; the other stand-in classes log through it.
     */
    public static class Logger {
        private static boolean enabled;

        public static void enableLogs() {
            enabled = true;
        }

        public static void log(String message) {
            if (enabled) {
                Log.d("DeskPortal", message);
            }
        }
    }

    /**
     * The outcome of a portal call: the answer's "data", or the portal's error message.
     */
    interface Answer {
        void onData(JsonObject data);

        void onException(ZDPortalException exception);
    }

    /**
     * The outcome of get(): the answer's "data" read as the asked type, or the reason it failed
     * (code 101 when the portal cannot be reached, else the HTTP status).
     */
    public interface Result<T> {
        void onData(T data);

        void onException(ZDPortalException exception);
    }

    /** A Result handing the data to {@code onData} and a failure to the callback's onException. */
    static <T> Result<T> result(ZDPortalCallback callback, Consumer<T> onData) {
        return new Result<T>() {
            @Override
            public void onData(T data) {
                onData.accept(data);
            }

            @Override
            public void onException(ZDPortalException exception) {
                callback.onException(exception);
            }
        };
    }

    private ZohoDeskPortalSDK() {
    }

    /**
     * The one instance, bound to the context given last.
     */
    public static synchronized ZohoDeskPortalSDK getInstance(Context context) {
        if (instance == null) {
            instance = new ZohoDeskPortalSDK();
        }
        instance.context = context;
        ZohoDeskAPIImpl.bind(context);
        return instance;
    }

    /**
     * The instance, or null before the first getInstance.
     */
    static synchronized ZohoDeskPortalSDK current() {
        return instance;
    }

    public void initDesk(long orgId, String appId, DataCenter dataCenter) {
        this.orgId = orgId;
        this.appId = appId;
        this.dataCenter = dataCenter;
        Logger.log("initDesk org " + orgId + " in " + dataCenter);
        ZDPortalLiveChat.init(context);
    }

    public boolean isUserSignedIn() {
        return !preferences().getString(ACCESS_TOKEN, "").isEmpty();
    }

    /**
     * The portal checks the JWT; an accepted one signs the user in. A refused or empty JWT, or a
     * call before initDesk, ends in onException.
     */
    public void loginWithJWTToken(String jwt, ZDPortalCallback.SetUserCallback callback) {
        if (appId == null) {
            callback.onException(new ZDPortalException("initDesk has not been called"));
            return;
        }
        post("v1/users/jwt_sign_in", Collections.singletonMap("jwt", jwt), false, new Answer() {
            @Override
            public void onData(JsonObject data) {
                preferences().edit().putString(ACCESS_TOKEN, data.get("access_token").getAsString()).apply();
                Logger.log("user signed in");
                keepChatSettings(callback);
            }

            @Override
            public void onException(ZDPortalException exception) {
                callback.onException(exception);
            }
        });
    }

    /**
     * Keeps the portal's chat settings (none when they cannot be read: the chats stay off), starts
     * the live-chat module on them, then tells the sign-in's callback.
     */
    private void keepChatSettings(ZDPortalCallback.SetUserCallback callback) {
        get("v1/chats", null, JsonObject.class, new Result<JsonObject>() {
            @Override
            public void onData(JsonObject chats) {
                SharedPreferences.Editor editor = preferences().edit();
                String[][] keys = {{"gcWidgetId", "gc_widget_id"}, {"zbmBotId", "zbm_bot_id"}, {"answerBotId", "answer_bot_id"},
                        {"orgId", "chat_org_id"}, {"domain", "chat_domain"}};
                for (String[] key : keys) {
                    editor.putString(key[1], chats.has(key[0]) && !chats.get(key[0]).isJsonNull() ? chats.get(key[0]).getAsString() : null);
                }
                editor.putBoolean("show_powered_by", chats.has("showPoweredBy") && chats.get("showPoweredBy").getAsBoolean()).apply();
                ZDPortalLiveChat.init(context);
                callback.onUserSetSuccess();
            }

            @Override
            public void onException(ZDPortalException exception) {
                Logger.log("no chat settings: " + exception.getMessage());
                callback.onUserSetSuccess();
            }
        });
    }

    /**
     * POSTs the body as JSON to desk_portal_url + path, with the access token when signedIn (the
     * call fails at once when there is none) and the portal language, and answers on the main
     * thread.
     */
    void post(String path, Object body, boolean signedIn, Answer answer) {
        Handler main = new Handler(Looper.getMainLooper());
        int url = context.getResources().getIdentifier("desk_portal_url", "string", context.getPackageName());
        String token = preferences().getString(ACCESS_TOKEN, "");
        if (url == 0 || (signedIn && token.isEmpty())) {
            main.post(() -> answer.onException(new ZDPortalException(url == 0 ? "no desk_portal_url setting" : "the user is not signed in")));
            return;
        }
        Request.Builder request = new Request.Builder()
                .url(context.getString(url) + path)
                .post(RequestBody.create(new Gson().toJson(body), JSON));
        if (signedIn) {
            request.header("Authorization", "Bearer " + token);
        }
        if (ZDPortalConfiguration.getLanguage() != null) {
            request.header("Accept-Language", ZDPortalConfiguration.getLanguage());
        }
        CLIENT.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> answer.onException(new ZDPortalException("the portal cannot be reached: " + e.getMessage())));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                JsonObject envelope = envelope(response);
                if (response.isSuccessful() && envelope.has("data") && envelope.get("data").isJsonObject()) {
                    main.post(() -> answer.onData(envelope.getAsJsonObject("data")));
                } else {
                    String message = error(envelope, response.code());
                    main.post(() -> answer.onException(new ZDPortalException(message)));
                }
            }
        });
    }

    /** The answer's JSON object; an empty one when it is none. */
    private static JsonObject envelope(Response response) throws IOException {
        try {
            JsonElement parsed = JsonParser.parseString(response.body().string());
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    /** The answer's first error, else its HTTP status. */
    private static String error(JsonObject envelope, int code) {
        return envelope.has("errors") && envelope.getAsJsonArray("errors").size() > 0
                ? envelope.getAsJsonArray("errors").get(0).getAsString() : "HTTP " + code;
    }

    /**
     * GETs desk_portal_url + path with the parameters as query, with the access token when the
     * user is signed in, and hands the answer's "data" read as type to the result on the main
     * thread. Before getInstance the result gets onException at once.
     */
    public static <T> void get(String path, Map<String, String> params, Type type, Result<T> result) {
        Handler main = new Handler(Looper.getMainLooper());
        ZohoDeskPortalSDK sdk = current();
        int url = sdk == null ? 0 : sdk.context.getResources().getIdentifier("desk_portal_url", "string", sdk.context.getPackageName());
        if (url == 0) {
            main.post(() -> result.onException(new ZDPortalException(101, sdk == null ? "ZohoDeskPortalSDK.getInstance has not been called" : "no desk_portal_url setting")));
            return;
        }
        HttpUrl.Builder address = HttpUrl.get(sdk.context.getString(url) + path).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (param.getValue() != null) {
                    address.addQueryParameter(param.getKey(), param.getValue());
                }
            }
        }
        Request.Builder request = new Request.Builder().url(address.build());
        String token = sdk.preferences().getString(ACCESS_TOKEN, "");
        if (!token.isEmpty()) {
            request.header("Authorization", "Bearer " + token);
        }
        if (ZDPortalConfiguration.getLanguage() != null) {
            request.header("Accept-Language", ZDPortalConfiguration.getLanguage());
        }
        Logger.log("GET " + address.build());
        CLIENT.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> result.onException(new ZDPortalException(101, "the portal cannot be reached: " + e.getMessage())));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                JsonObject envelope = envelope(response);
                if (response.isSuccessful() && envelope.has("data")) {
                    T data = new Gson().fromJson(envelope.get("data"), type);
                    main.post(() -> result.onData(data));
                } else {
                    String message = error(envelope, response.code());
                    main.post(() -> result.onException(new ZDPortalException(response.code(), message)));
                }
            }
        });
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
