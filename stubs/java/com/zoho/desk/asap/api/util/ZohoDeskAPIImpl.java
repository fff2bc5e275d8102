// Stand-in for the help-desk portal SDK (not the real SDK): what the portal lends its modules: the
// signed-in user's portal access token (kept by ZohoDeskPortalSDK) and the contracts the live-chat
// module registers for clearing its data and for a change of user.
package com.zoho.desk.asap.api.util;

import android.content.Context;

import com.zoho.desk.asap.api.ZDPortalCallback;
import com.zoho.desk.asap.api.ZDPortalException;

public class ZohoDeskAPIImpl {
    private static ZohoDeskAPIImpl instance;

    private Context context;
    private Contract clearDataContract;
    private Contract authenticationContract;

    /** What a module asks the portal to run (with the caller's context). */
    public interface Contract {
        void invoke(Context context);
    }

    private ZohoDeskAPIImpl() {
    }

    /** The instance, bound to the portal SDK's context (bind). */
    public static synchronized ZohoDeskAPIImpl getInstance() {
        if (instance == null) {
            instance = new ZohoDeskAPIImpl();
        }
        return instance;
    }

    /** Called by ZohoDeskPortalSDK.getInstance with its context. */
    public static synchronized void bind(Context context) {
        getInstance().context = context;
    }

    /** The portal's sign-in gives the scope the chats need: a signed-in user is enough. */
    public boolean isLoggedInAfterScopeEnhanced() {
        return context != null && ZohoDeskPrefUtil.getInstance(context).isUserSignedIn();
    }

    /** The signed-in user's portal access token, kept on the device: answered at once; none: onException. */
    public void getToken(ZDPortalCallback.ZDPortalTokenCallback callback) {
        String token = context == null ? "" : context.getSharedPreferences("desk_portal", Context.MODE_PRIVATE).getString("access_token", "");
        if (token.isEmpty()) {
            callback.onException(new ZDPortalException("the user is not signed in"));
        } else {
            callback.onTokenSuccess(token);
        }
    }

    public void registerClearDataContract(Contract contract) {
        clearDataContract = contract;
    }

    public void registerAuthenticationContract(Contract contract) {
        authenticationContract = contract;
    }
}
