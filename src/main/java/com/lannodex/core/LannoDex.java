/*
 * The kit's settings: the company and application keys (kept in preferences), the debug-user flag
 * and the region that go with a login; the conversation delegate; logout; and the web view events.
 */
package com.lannodex.core;

import android.content.Context;
import android.content.Intent;

import com.lannodex.commons.LannoDexService;
import com.lannodex.commons.commons.core.utils.Utils;
import com.lannodex.commons.data.KBMPrefSettings;
import com.lannodex.commons.task.KBMAsyncTask;
import com.lannodex.commons.task.KBMTask;
import com.lannodex.core.api.HttpRequestUtils;
import com.lannodex.core.api.account.user.LannoDexUserPreference;
import com.lannodex.core.api.conversation.KBMConversationDelegate;
import com.lannodex.core.api.conversation.database.MessageDatabaseService;
import com.lannodex.core.listeners.KBMLogoutHandler;

import java.io.IOException;

public class LannoDex {

    /** Broadcast, limited to the app's package, for each event of a trusted web view page. */
    public static final String WEB_VIEW_EVENT_ACTION = "KBM_WEB_VIEW_EVENT";
    public static final String WEB_VIEW_EVENT_ID = "eventId";
    public static final String WEB_VIEW_EVENT_METADATA = "metadata";

    private static final String COMPANY_KEY = "kbm_company_key";
    private static final String APPLICATION_KEY = "kbm_application_key";
    private static final String USE_DEBUG_USER = "kbm_use_debug_user";
    private static final String REGION = "kbm_region";

    /** Told of each message received from the server. */
    public static KBMConversationDelegate conversationDelegate;

    private static LannoDex instance;
    private final Context context;

    private LannoDex(Context context) {
        this.context = context;
    }

    public static synchronized LannoDex getInstance(Context context) {
        Context app = LannoDexService.getContext(context);
        if (instance == null || instance.context != app) {
            instance = new LannoDex(app);
        }
        return instance;
    }

    /** Keeps the keys; a null application key is learnt later from the widget. */
    public static LannoDex init(Context context, String companyKey, String applicationKey) {
        LannoDex lannoDex = getInstance(context);
        lannoDex.prefs().putString(COMPANY_KEY, companyKey);
        lannoDex.setApplicationKey(applicationKey);
        return lannoDex;
    }

    private KBMPrefSettings prefs() {
        return KBMPrefSettings.getInstance(context);
    }

    public String getCompanyKey() {
        return prefs().getString(COMPANY_KEY);
    }

    public String getApplicationKey() {
        return prefs().getString(APPLICATION_KEY);
    }

    public void setApplicationKey(String applicationKey) {
        prefs().putString(APPLICATION_KEY, applicationKey);
    }

    public boolean getUseDebugUser() {
        return "true".equals(prefs().getString(USE_DEBUG_USER));
    }

    public void setUseDebugUser(boolean useDebugUser) {
        prefs().putString(USE_DEBUG_USER, String.valueOf(useDebugUser));
    }

    public String getRegion() {
        return prefs().getString(REGION);
    }

    public void setRegion(String region) {
        prefs().putString(REGION, region);
    }

    /** The key for static map images: the host app's meta-data com.google.android.geo.API_KEY, or null (no map). */
    public String getGeoApiKey() {
        return Utils.getMetaDataValue(context, "com.google.android.geo.API_KEY");
    }

    /**
     * Ends the session on the server, then forgets the user, the token and the user's local data.
     * The local part happens even when the server can't be reached; the handler may be null.
     */
    public static void logoutUser(Context context, KBMLogoutHandler logoutHandler) {
        KBMTask.execute(new KBMAsyncTask<Void, Exception>() {
            @Override
            protected Exception doInBackground() {
                LannoDexUserPreference user = LannoDexUserPreference.getInstance(context);
                try {
                    if (user.getToken() != null) new HttpRequestUtils(context).postJson("/v1/logout", "{}");
                } catch (IOException ignored) {
                    // An expired or unknown token is already no session on the server.
                }
                try {
                    MessageDatabaseService.clearAllData(context);
                    user.clear();
                    return null;
                } catch (RuntimeException e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Exception error) {
                if (logoutHandler == null) return;
                if (error == null) logoutHandler.onSuccess(context);
                else logoutHandler.onFailure(error);
            }
        });
    }

    /** Broadcasts a web view page's event (WEB_VIEW_EVENT_ACTION) to the app's own receivers. */
    public static void sendEventToWebViewListener(Context context, String eventId, String metadata) {
        Intent intent = new Intent(WEB_VIEW_EVENT_ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(WEB_VIEW_EVENT_ID, eventId);
        intent.putExtra(WEB_VIEW_EVENT_METADATA, metadata);
        context.sendBroadcast(intent);
    }
}
