/*
 * Wraps the messenger SDK in static entry points: initialisation with app keys or a stored widget
 * id, the login and logout variants, and the launchers that open ConversationActivity. Before
 * opening, the show methods refresh the widget configuration and fall back to the last stored
 * widget-hash and brand-style responses if that refresh fails. The widget checks fetch the widget,
 * then its widget hash, on background tasks and report through a KBMGenericCallback. A widget id
 * saved through setWidgetId or init decides whether the launchers fetch configuration at all. Most
 * other methods forward settings or delegates to singletons such as LannoDex,
 * WidgetLocalRepository and KBMCertificatePinningHandler.
 */
package com.lannodex.core.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lannodex.commons.commons.core.utils.DateUtils;
import com.lannodex.commons.data.KBMEncryptionDelegate;
import com.lannodex.commons.data.KBMPrefSettings;
import com.lannodex.commons.people.channel.Channel;
import com.lannodex.commons.task.KBMAsyncTask;
import com.lannodex.commons.task.KBMTask;
import com.lannodex.core.LannoDex;
import com.lannodex.core.LannoDexClient;
import com.lannodex.core.api.KBMCertificatePinningHandler;
import com.lannodex.core.api.account.register.RegisterUserClientService;
import com.lannodex.core.api.account.user.LannoDexUserPreference;
import com.lannodex.core.api.account.user.CheckOpenConversationsAsyncTask;
import com.lannodex.core.api.account.user.WelcomeMessageRequestAsyncTask;
import com.lannodex.core.api.authentication.RefreshAuthTokenTask;
import com.lannodex.core.api.conversation.LannoDexConversationService;
import com.lannodex.core.api.conversation.KBMConversationDelegate;
import com.lannodex.core.api.conversation.KBMGroupOfTwoCreateTask;
import com.lannodex.core.api.conversation.KBMTotalUnreadCountTask;
import com.lannodex.core.api.conversation.database.MessageDatabaseService;
import com.lannodex.core.channel.service.ChannelClientService;
import com.lannodex.core.channel.service.ChannelService;
import com.lannodex.core.feed.ApiResponse;
import com.lannodex.core.feed.ChannelFeed;
import com.lannodex.core.listeners.KBMCallback;
import com.lannodex.core.listeners.KBMGenericCallback;
import com.lannodex.core.listeners.KBMLoginHandler;
import com.lannodex.core.listeners.KBMLogoutHandler;
import com.lannodex.core.ui.conversation.activity.ConversationActivity;
import com.lannodex.core.ui.conversation.richmessaging.KBMMessageActionDelegate;
import com.lannodex.core.ui.conversation.richmessaging.KBMRichButtonStyleDelegate;
import com.lannodex.core.ui.conversation.richmessaging.RichButtonStyleDelegateHelper;
import com.lannodex.core.ui.conversation.richmessaging.RichMessageActionProcessor;
import com.lannodex.core.widget.KBMWidget;
import com.lannodex.core.widget.KBMWidgetHash;
import com.lannodex.core.widget.WidgetLocalRepository;
import com.lannodex.core.widget.WidgetService;
import com.lannodex.core.widget.WidgetUtils;
import com.google.gson.JsonObject;

import java.security.cert.CertificateException;

/**
 * Holds no instance state; every method is static and works on shared singletons, so settings made
 * here apply process-wide until replaced.
 */
public class LannoDexManager {

    /**
     * Re-runs initialisation with the company and application keys already held by the
     * LannoDex instance; it does nothing when either stored key is empty.
     */
    public static void init(@NonNull Context context) {
        init(context, LannoDex.getInstance(context).getCompanyKey(), LannoDex.getInstance(context).getApplicationKey());
    }

    /**
     * Both keys must be non-empty or the call is silently skipped, with no error reported to the
     * caller.
     */
    public static void init(@NonNull Context context, @NonNull String companyKey,@NonNull  String applicationKey) {
        if (!TextUtils.isEmpty(companyKey) && !TextUtils.isEmpty(applicationKey)) {
                LannoDex.init(context, companyKey, applicationKey);
        }
    }

    public static void init(@NonNull Context context,  @NonNull String companyKey,@Nullable String applicationKey, @Nullable String widgetId, @NonNull  KBMCallback kbmCallback) {
        // With an application key, any widget id is stored first, then initialisation runs and
        // success is reported at once, without waiting for any network call.
        if (!TextUtils.isEmpty(applicationKey)) {
         if(!TextUtils.isEmpty(widgetId))   setWidgetId(context, widgetId);
            LannoDex.init(context, companyKey, applicationKey);
            if(kbmCallback!=null)kbmCallback.onSuccess(true);
        } else if(!TextUtils.isEmpty(widgetId)) {
            setWidgetId(context,widgetId);
            LannoDex.init(context, companyKey, null);
            // Fetches widget configuration with the flag pair (true, false), which differs from
            // the (false, true) pair saveConfig uses.
            WidgetService.getWidgetConfiguration(context, new KBMGenericCallback<Boolean, Exception>() {
                @Override
                public void onSuccess(Boolean success) {
                    // The else belongs to the inner if(success), so a false result reports "appId
                    // is null", and nothing is reported when kbmCallback is null.
                    if(kbmCallback!=null) if(success) kbmCallback.onSuccess(true); else {
                        kbmCallback.onError(new Exception("appId is null"));
                    }

                }

                @Override
                public void onFailure(Exception failure) {
                    // Any fetch failure is reported with the same "appId is null" message, and the
                    // original exception is dropped.
                    if(kbmCallback!=null) kbmCallback.onError(new Exception("appId is null"));
                }
            },true, false);
        } else {
            if(kbmCallback!=null) {
                kbmCallback.onError(new Exception("Missing application id or widget id."));
            }
        }
    }

    /**
     * Logs in with an access token passed in the first slot of executeLoginWithJson, leaving the
     * JWT and key slots null; overrideExisting is passed through unchanged.
     */
    public static void login(Context context, String jwtToken, boolean overrideExisting, KBMLoginHandler callback) {
        JsonObject extra =  new JsonObject();
        // The extra JSON carries "debug": true only when the debug-user flag was set through
        // setUseDebugUser; otherwise the object is sent empty.
        if(LannoDex.getInstance(context).getUseDebugUser()) {
            extra.addProperty("debug",true);
        }
        LannoDexClient.getInstance(context).executeLoginWithJson(jwtToken, null, null, extra, overrideExisting, context, callback);

    }

    /**
     * Defaults overrideExisting to true, so an existing login is replaced.
     */
    public static void login(Context context, String jwtToken, KBMLoginHandler callback) {
        login(context, jwtToken, true, callback);
    }

    /**
     * Passes the JWT and its key in the second and third slots, with the token and extra JSON
     * null, so the client receives neither the token nor the debug flag on this path.
     */
    public static void loginWithJWT(Context context, String jwt, String key, boolean overrideExisting, KBMLoginHandler callback) {
        LannoDexClient.getInstance(context).executeLoginWithJson(null, jwt, key, null,overrideExisting,context, callback);
    }

    /**
     * Defaults overrideExisting to true.
     */
    public static void loginWithJWT(Context context, String jwt, String key, KBMLoginHandler callback) {
        loginWithJWT(context, jwt, key, true, callback);
    }

    /**
     * Delegates the whole anonymous login flow to LannoDexClient; the handler receives the
     * result.
     */
    public static void loginAnonymousUser(Context context, KBMLoginHandler kbmLoginHandler){
        LannoDexClient.getInstance(context).executeAnonymousLogin(context, kbmLoginHandler);
    }

    /**
     * The logout handler may be null.
     */
    public static void logout(Context context,@Nullable KBMLogoutHandler logoutHandler) {
        LannoDex.logoutUser(context, logoutHandler);
    }
    /**
     * Builds the launch intent through ConversationActivity.newIntent and then sets its target
     * class explicitly before starting it.
     */
    private static void startConversationActivity(Context context) {
        Intent intent = ConversationActivity.newIntent(context);
        intent.setClass(context, ConversationActivity.class);
        context.startActivity(intent);
    }

    /**
     * Refreshes widget configuration and stores it, using the flag pair (false, true); the show
     * methods call this before launching.
     */
    public static void saveConfig(Context context, KBMGenericCallback<Boolean, Exception> kbmGenericCallback) {
        WidgetService.getWidgetConfiguration(context, kbmGenericCallback, false, true);
    }

    /**
     * Opens the conversation screen, refreshing widget configuration first when a widget id is
     * stored. For example, if the refresh reports false but both stored responses are non-empty,
     * the callback still gets onSuccess(false) and the activity opens anyway.
     */
    public static void show(Context context, KBMGenericCallback<Boolean, Exception> kbmGenericCallback) {

        WidgetLocalRepository widgetLocalRepository = WidgetLocalRepository.getInstance(context);
        // An empty widget id skips the configuration fetch entirely.
        String widgetId = widgetLocalRepository.getWidgetId();
        if (!TextUtils.isEmpty(widgetId)) {

            // Both stored responses are read before saveConfig runs, so the fallback checks use
            // what was stored before this refresh.
            String widgetHashResponse = widgetLocalRepository.getWidgetHashResponse();
            String brandStyleResponse = widgetLocalRepository.getBrandStyleResponse();

            saveConfig(context, new KBMGenericCallback<Boolean, Exception>() {
                @Override
                public void onSuccess(Boolean success) {
                    // Launching needs either a true refresh result or both stored responses
                    // non-empty; a null result counts as not successful.
                    if ((success != null && success) || (!TextUtils.isEmpty(widgetHashResponse) && !TextUtils.isEmpty(brandStyleResponse))) {
                        if (kbmGenericCallback != null) {
                            // The raw refresh result is passed on, so the callback may see false
                            // or null even though the activity is opened.
                            kbmGenericCallback.onSuccess(success);
                        }
                        startConversationActivity(context);
                    } else {
                        if (kbmGenericCallback != null) {
                            // String.valueOf turns the result into the message, so the exception
                            // reads "false" or "null".
                            kbmGenericCallback.onFailure(new Exception(String.valueOf(success)));
                        }
                    }
                }

                @Override
                public void onFailure(Exception failure) {
                    // On a failed refresh, both stored responses must be present to open the
                    // screen, and success is then reported as true.
                    if (!TextUtils.isEmpty(widgetHashResponse) && !TextUtils.isEmpty(brandStyleResponse)) {
                        if (kbmGenericCallback != null) {
                            kbmGenericCallback.onSuccess(true);
                        }
                        startConversationActivity(context);
                    } else {
                        if (kbmGenericCallback != null) {
                            // The original failure is passed through when nothing is stored to
                            // fall back on.
                            kbmGenericCallback.onFailure(failure);
                        }
                    }
                }
            });
        } else {
            // With no widget id stored, success is reported and the screen opens without any
            // network call.
            if (kbmGenericCallback != null) {
                kbmGenericCallback.onSuccess(true);
            }
            startConversationActivity(context);
        }
    }

    /**
     * Same as show with no callback, so failures are not reported anywhere.
     */
    public static void show(Context context) {
        show(context, null);
    }

    /**
     * Works like show, but each launch path first queues a welcome message request with a null
     * client group id, then opens the conversation screen.
     */
    public static void showWithWelcome(Context context, KBMGenericCallback<Boolean, Exception> kbmGenericCallback) {

        WidgetLocalRepository widgetLocalRepository = WidgetLocalRepository.getInstance(context);
        String widgetId = widgetLocalRepository.getWidgetId();
        if (!TextUtils.isEmpty(widgetId)) {

            String widgetHashResponse = widgetLocalRepository.getWidgetHashResponse();
            String brandStyleResponse = widgetLocalRepository.getBrandStyleResponse();

            saveConfig(context, new KBMGenericCallback<Boolean, Exception>() {
                @Override
                public void onSuccess(Boolean success) {
                    if ((success != null && success) || (!TextUtils.isEmpty(widgetHashResponse) && !TextUtils.isEmpty(brandStyleResponse))) {
                        if (kbmGenericCallback != null) {
                            kbmGenericCallback.onSuccess(success);
                        }
                        // The welcome request runs as a background task, so it is only queued here
                        // and may finish after the activity has started.
                        sendWelcomeMessageRequest(context);
                        startConversationActivity(context);
                    } else {
                        if (kbmGenericCallback != null) {
                            kbmGenericCallback.onFailure(new Exception(String.valueOf(success)));
                        }
                    }
                }

                @Override
                public void onFailure(Exception failure) {
                    if (!TextUtils.isEmpty(widgetHashResponse) && !TextUtils.isEmpty(brandStyleResponse)) {
                        if (kbmGenericCallback != null) {
                            kbmGenericCallback.onSuccess(true);
                        }
                        sendWelcomeMessageRequest(context);
                        startConversationActivity(context);
                    } else {
                        if (kbmGenericCallback != null) {
                            kbmGenericCallback.onFailure(failure);
                        }
                    }
                }
            });
        } else {
            if (kbmGenericCallback != null) {
                kbmGenericCallback.onSuccess(true);
            }
            // With no widget id, the welcome request and launch happen without any configuration
            // fetch.
            sendWelcomeMessageRequest(context);
            startConversationActivity(context);
        }
    }

    /**
     * Same as showWithWelcome with no callback.
     */
    public static void showWithWelcome(Context context) {
        showWithWelcome(context, null);
    }

    /**
     * Sends a welcome message request for the given group; a null id is passed on unchanged, which
     * is what sendWelcomeMessageRequest relies on.
     */
    public static void sendWelcomeMessageRequestToClientGroupId(Context context, String clientGroupId) {
        // Both callbacks are empty, so the result of the request is discarded.
        WelcomeMessageRequestAsyncTask task = WelcomeMessageRequestAsyncTask.getInstance(context,clientGroupId,new KBMCallback() {
            @Override
            public void onSuccess(Object response) {

            }

            @Override
            public void onError(Object error) {

            }
        });
        // getInstance may return null, in which case no request is executed and the caller is not
        // told.
        if (task != null) {
            KBMTask.execute(task);
        }
    }

    /**
     * Welcome request with no client group id.
     */
    public static void  sendWelcomeMessageRequest(Context context)
    {
        sendWelcomeMessageRequestToClientGroupId(context, null);
    }

    /**
     * Follows the same refresh and fallback rules as show, but builds a plain intent to
     * ConversationActivity without going through newIntent, so no extras that newIntent might add
     * are set.
     */
    public static void showConversationList(Context context, KBMGenericCallback<Boolean, Exception> kbmGenericCallback) {
        WidgetLocalRepository widgetLocalRepository = WidgetLocalRepository.getInstance(context);
        String widgetId = widgetLocalRepository.getWidgetId();
        if (!TextUtils.isEmpty(widgetId)) {

            String widgetHashResponse = widgetLocalRepository.getWidgetHashResponse();
            String brandStyleResponse = widgetLocalRepository.getBrandStyleResponse();

            saveConfig(context, new KBMGenericCallback<Boolean, Exception>() {
                @Override
                public void onSuccess(Boolean success) {
                    if ((success != null && success) || (!TextUtils.isEmpty(widgetHashResponse) && !TextUtils.isEmpty(brandStyleResponse))) {
                        if (kbmGenericCallback != null) {
                            kbmGenericCallback.onSuccess(success);
                        }
                        // Unlike show, the intent is created directly here rather than through
                        // startConversationActivity.
                        Intent intent = new Intent(context, ConversationActivity.class);
                        context.startActivity(intent);
                    } else {
                        if (kbmGenericCallback != null) {
                            kbmGenericCallback.onFailure(new Exception(String.valueOf(success)));
                        }
                    }
                }

                @Override
                public void onFailure(Exception failure) {
                    if (!TextUtils.isEmpty(widgetHashResponse) && !TextUtils.isEmpty(brandStyleResponse)) {
                        if (kbmGenericCallback != null) {
                            kbmGenericCallback.onSuccess(true);
                        }
                        Intent intent = new Intent(context, ConversationActivity.class);
                        context.startActivity(intent);
                    } else {
                        if (kbmGenericCallback != null) {
                            kbmGenericCallback.onFailure(failure);
                        }
                    }
                }
            });
        } else {
            if (kbmGenericCallback != null) {
                kbmGenericCallback.onSuccess(true);
            }
            // With no widget id stored, the list opens right away after success is reported.
            Intent intent = new Intent(context, ConversationActivity.class);
            context.startActivity(intent);
        }
    }

    /**
     * Joins the stored keys with underscores and a fixed suffix; company key "ck" and application
     * key "ak" give "ck_ak_default". Empty or null keys still produce a string, such as
     * "null_null_default".
     */
    public static String getDefaultUserId(Context context){
        return LannoDex.getInstance(context).getCompanyKey()+"_"+LannoDex.getInstance(context).getApplicationKey()+"_default";
    }

    /**
     * Runs a token refresh in the background and forwards its success or error unchanged; callback
     * must be non-null because both paths call it without a check.
     */
    public static void isAuthenticated(final Context context, final KBMCallback callback) {
        RefreshAuthTokenTask refreshAuthTokenTask=  new RefreshAuthTokenTask(context, new KBMCallback() {
            @Override
            public void onSuccess(Object response) {
                callback.onSuccess(response);
            }

            @Override
            public void onError(Object error) {
                callback.onError(error);
            }
        });
        KBMTask.execute(refreshAuthTokenTask);
    }

    /**
     * Returns true when no anonymous user is logged in, so "expired" also covers "never logged
     * in"; otherwise the stored message auth token decides.
     */
    public static boolean isAnonymousUserExpired(Context context) {
        if (!LannoDexUserPreference.getInstance(context).isAnonymousUserLoggedIn())
            return true;

        RegisterUserClientService client = new RegisterUserClientService(context);
        return client.hasMessageAuthTokenExpired();
    }

    /**
     * Stores the region on the LannoDex instance.
     */
    public static void setRegion(Context context, String region) {
        LannoDex.getInstance(context).setRegion(region);
    }

    /**
     * The flag set here is read by login(Context, String, boolean, KBMLoginHandler) to add
     * "debug": true to the login JSON.
     */
    public static void setUseDebugUser(Context context, boolean useDebugUser) {
        LannoDex.getInstance(context).setUseDebugUser(useDebugUser);
    }

    /**
     * setting conversation delegate will enable LannoDex to inform the application that message has been received
     * @param delegate
     */
    public static void setConversationDelegate(KBMConversationDelegate delegate ){
        // Assigns a static field, so only the most recently set delegate receives events, and
        // passing null clears it.
        LannoDex.conversationDelegate=delegate;
    }

    /**
     * Blocks the calling thread: it first syncs messages from the server, then reads the count
     * from the local database, so the count reflects the database after that sync returns.
     */
    public static int getTotalUnreadCount(Context context){
        // first sync messages with server then get total count
        new LannoDexConversationService(context).getMessagesSynced(null,null,null,null,null);
        MessageDatabaseService messageDatabaseService=  new MessageDatabaseService(context);
        return messageDatabaseService.getTotalUnreadCount();
    }

    /**
     * get total unread count
     * @param context
     * @param resultCallback will be call back with total count of unread messages
     */
    public static void getTotalUnreadCountAsync(Context context, final KBMGenericCallback<Integer, Exception> resultCallback){
        // The task delivers the count or an exception through resultCallback.
        KBMTotalUnreadCountTask task =  new KBMTotalUnreadCountTask(context,resultCallback);
        KBMTask.execute(task);
    }


    /**
     * set callback to get acton on click on this object
     *
     * @param messageActionDelegate callback delegate
     * @link KBMMessageActionDelegate
     */
    public static void setMessageActionDelegate(@Nullable KBMMessageActionDelegate messageActionDelegate) {
        // Stored statically in RichMessageActionProcessor, so one delegate serves all rich
        // messages; null is allowed.
        RichMessageActionProcessor.setMessageActionDelegate(messageActionDelegate);
    }

    /**
     * set delegate to get callback to encrypt and
     * decrypt data
     * @param context
     * @param delegate
     */

    public static void setEncryptionDelegate(Context context, @Nullable KBMEncryptionDelegate delegate){
        // The delegate is kept in the preference settings singleton, so it applies to data that
        // instance handles afterwards.
        KBMPrefSettings.getInstance(context).setEncryptionDelegate(delegate);
    }

    /**
     * Add public keys to list for certificate pinning.
     * @param domain Entered with no trailing slash.
     * @param pins Array of certificate public key pins base64 SHA-256 hashes
     */
    public static void setPinningPublicKeysForDomain(Context context, String domain, String[] pins) {
        // The context argument is not used; the pins go to the shared pinning handler for the
        // given domain.
        KBMCertificatePinningHandler.getInstance().setPinningCertificatePublicKeysForDomain(domain,  pins);
    }

    /**
     * Certificates in this list will be pinned for the given domain.
     * @param domain Entered with no trailing slash.
     * @param pins Array of certificate R.raw resource IDs for pinning checks.
     */
    public static void setPinningCertificatesForDomain(Context context, String domain, int[] pins) throws CertificateException {
        // Loads the certificates from the given raw resource ids and may throw
        // CertificateException if one cannot be read.
        KBMCertificatePinningHandler.getInstance().setPinningCertificatesForDomain(context, domain, pins);
    }

    public static void enableDefaultCertificatePinning(Context context) {
        // The context argument is not used; the shared handler switches to its built-in pins.
        KBMCertificatePinningHandler.getInstance().enableDefaultCertificatePinning();
    }

    /**
     * set delegate for providing style bundle for rich message
     * @param richButtonStyleDelegate
     */
    public static void setRichMessageButtonStyleDelegate(KBMRichButtonStyleDelegate richButtonStyleDelegate) {
        // Stored statically, so the most recent delegate applies to every rich message button.
        RichButtonStyleDelegateHelper.setRichButtonStyleDelegate(richButtonStyleDelegate);
    }

    public static void hasOpenConversation(Context context, final  KBMCallback kbmCallback) {
        // The task reports the open-conversation check through kbmCallback.
        CheckOpenConversationsAsyncTask task = new CheckOpenConversationsAsyncTask(context,kbmCallback);
        KBMTask.execute(task);
    }

    public static void setWidgetId(Context context, String widgetId) {
        // Persists the widget id, which later decides whether show, showWithWelcome and
        // showConversationList fetch configuration.
        WidgetLocalRepository.getInstance(context).setWidgetId(widgetId);
    }

    /**
     * Fetches the widget hash for an id and reports its enabled flag. An empty id returns false at
     * once, with no network call.
     */
    private static void isWidgetHashEnabled(@NonNull final Context context, @Nullable String widgetHashId, @Nullable final KBMGenericCallback<Boolean, Exception> callback) {
        if(TextUtils.isEmpty(widgetHashId)) {
            if (callback != null)
                callback.onSuccess(false);
            return;
        }
        KBMTask.execute(new KBMAsyncTask<Void, ApiResponse<KBMWidgetHash>>() {

            @Override
            protected ApiResponse<KBMWidgetHash> doInBackground() throws Exception {
                // Runs off the main thread; the result is handled in onPostExecute.
                return WidgetService.getWidgetHash(context, widgetHashId);
            }

            @Override
            protected void onPostExecute(ApiResponse<KBMWidgetHash> kbmWidgetHashApiResponse) {
                // A response counts only if the call succeeded and carried a body. Otherwise the
                // status text becomes the error message, or "Empty response." when the status is
                // empty.
                if(kbmWidgetHashApiResponse.isSuccess() && kbmWidgetHashApiResponse.getResponse() != null) {
                    if(callback != null)
                        callback.onSuccess(kbmWidgetHashApiResponse.getResponse().isEnabled());
                }
                else {
                    if(callback != null)
                        callback.onFailure(new Exception(!TextUtils.isEmpty(kbmWidgetHashApiResponse.getStatus()) ? kbmWidgetHashApiResponse.getStatus() : "Empty response."));
                }
            }
        });
    }

    /**
     * Checks if end-user has conversation launching enabled by fetching widget hash and parsing the IsEnabled parameter.
     * @param context Pass context.
     * @param callback Set to true if enabled, false otherwise.
     */

    public static void isWidgetHashEnabled(@NonNull final Context context, @Nullable final KBMGenericCallback<Boolean, Exception> callback) {
        // Two chained network steps: first the widget is fetched, then its widget hash id is
        // passed to the private overload for the second fetch.
        KBMTask.execute(new KBMAsyncTask<Void, ApiResponse<KBMWidget>>() {

            @Override
            protected ApiResponse<KBMWidget> doInBackground() throws Exception {
                return WidgetService.getWidget(context);
            }

            @Override
            protected void onPostExecute(ApiResponse<KBMWidget> result) {

                // A widget without a hash id reaches the private overload with an empty id and
                // yields false, not an error.
                if(result.isSuccess() && result.getResponse() != null)
                    LannoDexManager.isWidgetHashEnabled(context, result.getResponse().getWidgetHash(), callback);
                else {
                    if(callback != null)
                        callback.onFailure(new Exception(!TextUtils.isEmpty(result.getStatus()) ? result.getStatus() : "Empty response."));
                }
            }
        });
    }

    /**
     * Checks all display conditions. This gives a boolean result.
     * @param context Pass context.
     * @param callback Uses boolean callback, resulting in False if any condition is not met or true if all conditions are met.
     * @see #isWidgetHashEnabled(Context, KBMGenericCallback)
     * @see #getAllDisplayConditions(Context, KBMGenericCallback)
     */
    public static void isAllDisplayConditionsMet(@NonNull final Context context, @Nullable final KBMGenericCallback<Boolean, Exception> callback) {
        // Fetches the widget, requires its widget hash to be enabled, then checks every top-level
        // display condition and then every rule group's conditions. Any unsatisfied condition
        // yields false. If the hash is disabled, the result is false without checking conditions.
        KBMTask.execute(new KBMAsyncTask<Void, ApiResponse<KBMWidget>>() {

            @Override
            protected ApiResponse<KBMWidget> doInBackground() throws Exception {
                return WidgetService.getWidget(context);
            }

            @Override
            protected void onPostExecute(final ApiResponse<KBMWidget> result) {
                if(result.isSuccess() && result.getResponse() != null) {
                    LannoDexManager.isWidgetHashEnabled(context, result.getResponse().getWidgetHash(), new KBMGenericCallback<Boolean, Exception>() {
                        @Override
                        public void onSuccess(@NonNull Boolean widgetHashEnabled) {
                            if(widgetHashEnabled) {
                                boolean allDisplayConditionsMet = true;
                                // The top-level array is iterated without a null check, while the
                                // rule array may be null.
                                KBMWidget.DisplayCondition[] displayConditions = result.getResponse().getDisplayConditions();
                                KBMWidget.RuleDisplayCondition[] ruleDisplayConditions = result.getResponse().getRuleDisplayConditions();
                                // Stops at the first unsatisfied top-level condition; rule
                                // conditions are then skipped.
                                for (KBMWidget.DisplayCondition displayCondition: displayConditions)
                                    if(!displayCondition.satisfied) {
                                        allDisplayConditionsMet = false;
                                        break;
                                    }
                                // With two rule groups where the second holds one unsatisfied
                                // condition, the first group passes, the inner loop of the second
                                // breaks and clears the flag, and the outer check then ends the
                                // scan.
                                if(allDisplayConditionsMet && ruleDisplayConditions != null)
                                    for(KBMWidget.RuleDisplayCondition ruleDisplayCondition: ruleDisplayConditions) {
                                        for (KBMWidget.DisplayCondition displayCondition: ruleDisplayCondition.displayConditions)
                                            if(!displayCondition.satisfied) {
                                                allDisplayConditionsMet = false;
                                                // This break leaves only the inner loop; the check
                                                // below it is what stops the outer loop.
                                                break;
                                            }
                                        if(!allDisplayConditionsMet)
                                            break;
                                    }
                                if(callback != null)
                                    callback.onSuccess(allDisplayConditionsMet);
                            }
                            else {
                                if(callback != null)
                                    callback.onSuccess(false);
                            }
                        }

                        @Override
                        public void onFailure(Exception failure) {
                            // Errors from the widget hash step are passed through unchanged.
                            if(callback != null)
                                callback.onFailure(failure);
                        }
                    });
                }
                else {
                    if(callback != null)
                        callback.onFailure(new Exception(!TextUtils.isEmpty(result.getStatus()) ? result.getStatus() : "Empty response."));
                }
            }
        });
    }

    /**
     * Parses the Throttle display condition from the widget.
     * @param context Pass context.
     * @param callback Set to 'true' if throttle condition is enabled and ConversationActivity window should be throttled according to parsed percentage value.
     * @see #isAllDisplayConditionsMet(Context, KBMGenericCallback)
     */

    public static void shouldThrottle(@NonNull final Context context, @Nullable final KBMGenericCallback<Boolean, Exception> callback) {
        // Fetches the widget and then its widget hash directly, without the enabled check used by
        // isWidgetHashEnabled, and decides from the hash's throttle settings. A missing hash id,
        // display conditions or throttle entry all yield false.
        KBMTask.execute(new KBMAsyncTask<Void, ApiResponse<KBMWidget>>() {

            @Override
            protected ApiResponse<KBMWidget> doInBackground() throws Exception {
                return WidgetService.getWidget(context);
            }

            @Override
            protected void onPostExecute(final ApiResponse<KBMWidget> result) {
                if(result.isSuccess() && result.getResponse() != null) {
                    String widgetHashId = result.getResponse().getWidgetHash();
                    if(TextUtils.isEmpty(widgetHashId)) {
                        if(callback != null)
                            callback.onSuccess(false);
                        return;
                    }
                    // The second fetch runs as its own background task, started from the first
                    // task's onPostExecute.
                    KBMTask.execute(new KBMAsyncTask<Void, ApiResponse<KBMWidgetHash>>() {
                        @Override
                        protected ApiResponse<KBMWidgetHash> doInBackground() throws Exception {
                            return WidgetService.getWidgetHash(context, widgetHashId);
                        }

                        @Override
                        protected void onPostExecute(ApiResponse<KBMWidgetHash> kbmWidgetHashApiResponse) {
                            if(kbmWidgetHashApiResponse.isSuccess() && kbmWidgetHashApiResponse.getResponse() != null) {
                                KBMWidgetHash.DisplayCondition displayConditions;
                                KBMWidgetHash.Throttle throttle;
                                if(kbmWidgetHashApiResponse.getResponse().getDisplayConditions() != null && kbmWidgetHashApiResponse.getResponse().getDisplayConditions().throttle != null) {
                                    displayConditions = kbmWidgetHashApiResponse.getResponse().getDisplayConditions();
                                    throttle = displayConditions.throttle;
                                    // Both the display-conditions flag and the throttle flag must
                                    // be enabled; if either is off, the answer is false.
                                    if(displayConditions.enabled && throttle.enabled) {
                                        int throttlePercentage = throttle.percentage;
                                        // Math.random() is in [0, 1), so the value is truncated to
                                        // a whole number from 1 to 98 inclusive and then held in a
                                        // double.
                                        double randomPercentage = (int) (Math.random()*98+1);
                                        if(callback != null) {
                                            // Reports true when the configured percentage is below
                                            // the drawn number. With a percentage of 30, a draw of
                                            // 45 gives true and a draw of 20 gives false. A
                                            // percentage of 98 or more always gives false, and a
                                            // percentage below 1 always gives true.
                                            callback.onSuccess(throttlePercentage < randomPercentage);
                                        }
                                    }
                                    else if(callback != null)
                                        callback.onSuccess(false);
                                }
                                else if(callback != null)
                                    callback.onSuccess(false);
                            }
                            else {
                                if(callback != null)
                                    callback.onFailure(new Exception(!TextUtils.isEmpty(kbmWidgetHashApiResponse.getStatus()) ? kbmWidgetHashApiResponse.getStatus() : "Empty response."));
                            }
                        }
                    });
                }
                else {
                    if(callback != null)
                        callback.onFailure(new Exception(!TextUtils.isEmpty(result.getStatus()) ? result.getStatus() : "Empty response."));
                }
            }
        });
    }

    /**
     * Checks if device IP or device Geo location matches any black list or white list IPs. Returns a boolean result TRUE if device IP does not match any blacklist or does match white list.
     * @param context Pass context.
     * @param callback Set to TRUE if device IP address does not match a blacklist or does match a white list IP, false if not.
     * @see #isAllDisplayConditionsMet(Context, KBMGenericCallback)
     */
    public static void isDeviceGeoIPAllowed(@NonNull final Context context, @Nullable final KBMGenericCallback<Boolean, Exception> callback) {
        // Fetches the widget and its widget hash, then checks the device's geo-IP data only if an
        // IP whitelist or blacklist is enabled. If the widget has no widget hash, the display conditions
        // are missing or disabled, or neither list is enabled, the device is allowed without any geo lookup.
        KBMTask.execute(new KBMAsyncTask<Void, ApiResponse<KBMWidget>>() {
            @Override
            protected ApiResponse<KBMWidget> doInBackground() throws Exception {
                return WidgetService.getWidget(context);
            }

            @Override
            protected void onPostExecute(final ApiResponse<KBMWidget> result) {
                if(result.isSuccess() && result.getResponse() != null) {
                    String widgetHashId = result.getResponse().getWidgetHash();
                    if(TextUtils.isEmpty(widgetHashId)) {
                        if(callback != null)
                            callback.onSuccess(true);
                        return;
                    }
                    KBMTask.execute(new KBMAsyncTask<Void, ApiResponse<KBMWidgetHash>>() {
                        @Override
                        protected ApiResponse<KBMWidgetHash> doInBackground() throws Exception {
                            return WidgetService.getWidgetHash(context, widgetHashId);
                        }

                        @Override
                        protected void onPostExecute(ApiResponse<KBMWidgetHash> kbmWidgetHashApiResponse) {
                            if(kbmWidgetHashApiResponse.isSuccess() && kbmWidgetHashApiResponse.getResponse() != null) {
                                // A null or disabled display-conditions entry means no IP rules
                                // apply.
                                KBMWidgetHash.DisplayCondition displayConditions = kbmWidgetHashApiResponse.getResponse().getDisplayConditions();
                                if(displayConditions != null && displayConditions.enabled) {
                                    KBMWidgetHash.IPInfo ipBlackList = displayConditions.ipBlacklist;
                                    KBMWidgetHash.IPInfo ipWhiteList = displayConditions.ipWhitelist;
                                    // The lookup is needed if either list is enabled; the two
                                    // lists are passed together so validateIPAddresses can weigh
                                    // them.
                                    if((ipWhiteList != null && ipWhiteList.enabled) || (ipBlackList != null && ipBlackList.enabled)) {
                                        WidgetUtils.getGeoLocationMetadata(context, new KBMGenericCallback<JsonObject, Exception>() {
                                            @Override
                                            public void onSuccess(JsonObject deviceGeoIpJson) {
                                                // A null lookup result is an error rather than a
                                                // default answer.
                                                if(deviceGeoIpJson == null) {
                                                    if (callback != null)
                                                        callback.onFailure(new Exception("Got null device geo-ip details."));
                                                    return;
                                                }
                                                // Each level is read only if present. A missing "ip"
                                                // gives a null ip, and a missing "geoIp", "country"
                                                // or "iso_code" gives a null country code. The nulls
                                                // are still passed on for validation.
                                                String ip = deviceGeoIpJson.get("ip") != null ? deviceGeoIpJson.get("ip").getAsString() : null;
                                                JsonObject geoIPDictionary = deviceGeoIpJson.get("geoIp") != null ? deviceGeoIpJson.get("geoIp").getAsJsonObject() : null;
                                                JsonObject countryDictionary = null;
                                                String countryCode = null;
                                                if(geoIPDictionary != null) {
                                                    countryDictionary = geoIPDictionary.get("country") != null ? geoIPDictionary.get("country").getAsJsonObject() : null;
                                                    if(countryDictionary != null) {
                                                        countryCode = countryDictionary.get("iso_code") != null ? countryDictionary.get("iso_code").getAsString() : null;
                                                    }
                                                }
                                                if(callback != null) {
                                                    // The allow/deny decision is made entirely by
                                                    // WidgetService.validateIPAddresses from the two
                                                    // lists, the IP and the country code.
                                                    callback.onSuccess(WidgetService.validateIPAddresses(ipWhiteList, ipBlackList, ip, countryCode));
                                                }
                                            }

                                            @Override
                                            public void onFailure(Exception failure) {
                                                if(callback != null)
                                                    callback.onFailure(failure);
                                            }
                                        });
                                    }
                                    else {
                                        // Lists exist but both are disabled, so nothing restricts
                                        // the device.
                                        if(callback != null)
                                            callback.onSuccess(true);
                                    }
                                }
                                else {
                                    if(callback != null)
                                        callback.onSuccess(true);
                                }
                            }
                            else {
                                if(callback != null)
                                    callback.onFailure(new Exception(!TextUtils.isEmpty(kbmWidgetHashApiResponse.getStatus()) ? kbmWidgetHashApiResponse.getStatus() : "Empty response."));
                            }
                        }
                    });
                }
                else {
                    if(callback != null)
                        callback.onFailure(new Exception(!TextUtils.isEmpty(result.getStatus()) ? result.getStatus() : "Empty response."));
                }
            }
        });
    }

    /**
     * Returns a list of DisplayConditions for further assessment.
     * @param context Pass context.
     * @param callback Callbacks back array of display conditions for inspection.
     * @see #isAllDisplayConditionsMet(Context, KBMGenericCallback)
     */
    public static void getAllDisplayConditions(final Context context, final KBMGenericCallback<KBMWidget.DisplayCondition[], Exception> callback) {
        // Fetches the widget and returns only its top-level display conditions; rule display
        // conditions are not included.
        KBMTask.execute(new KBMAsyncTask<Void, ApiResponse<KBMWidget>>() {
            @Override
            protected ApiResponse<KBMWidget> doInBackground() throws Exception {
                return WidgetService.getWidget(context);
            }

            @Override
            protected void onPostExecute(ApiResponse<KBMWidget> kbmWidgetApiResponse) {
                if(kbmWidgetApiResponse.isSuccess() && kbmWidgetApiResponse.getResponse() != null) {
                    if(callback != null) {
                        // The array is passed as the widget holds it and may be null.
                        callback.onSuccess(kbmWidgetApiResponse.getResponse().getDisplayConditions());
                    }
                }
                else {
                    if(callback != null)
                        callback.onFailure(new Exception(!TextUtils.isEmpty(kbmWidgetApiResponse.getStatus()) ? kbmWidgetApiResponse.getStatus() : "Empty response."));
                }
            }
        });

    }

    /**
     * Finishes the open ConversationActivity, if any.
     */

    public static void dismiss() {
        // Reads the static activity reference held by ConversationActivity; if no such activity is
        // set, the call does nothing.
        if(ConversationActivity.conversationActivity != null)
            ConversationActivity.conversationActivity.finish();
    }

    public static void setRestrictedWordRegex(String regex) {
        // Stored as a customization override under the key "restrictedWordRegex"; the regex is not
        // validated here.
        KBMCustomizationSettingsOverride.setOverride("restrictedWordRegex", regex);
    }

    /**
     * Creates a new conversation with the given title.
     * @param context Pass context.
     * @param title Title of the new conversation.
     * @param callback Callback with the client group id of the created conversation.
     */
    public static void createConversation(final Context context, String title, final KBMGenericCallback<String, Exception> callback) {
        // Runs the group create task and maps the result to a client group id string; callback
        // must be non-null because every path calls it without a check.
        KBMTask.execute(new KBMGroupOfTwoCreateTask(context, title, new KBMGroupOfTwoCreateTask.ChannelCreateListener() {
            public void onSuccess(@NonNull Channel channel) {
                // A channel created without a client group id is still treated as a failure, with
                // the same message as a failed create.
                if(!TextUtils.isEmpty(channel.getClientGroupId())) {
                    callback.onSuccess(channel.getClientGroupId());
                }
                else {
                    callback.onFailure(new Exception("Failed to create a conversation"));
                }
            }

            public void onFailure() {
                callback.onFailure(new Exception("Failed to create a conversation"));
            }
        }));
    }

    /**
     * Creates a new conversation with the default title, or a timestamped title if the default is empty.
     * @param context Pass context.
     * @param callback Callback with the client group id of the created conversation.
     * @see #createConversation(Context, String, KBMGenericCallback)
     */
    public static void createConversation(Context context,  final KBMGenericCallback<String, Exception> callback) {
        // The title comes from a string resource; only when that resource is empty is a
        // timestamped fallback used.
        String title = context.getString(R.string.com_kbm_default_new_conversation_title);
        if(TextUtils.isEmpty(title)) {
            // The current time is formatted as 12-hour time with AM/PM, then day, abbreviated
            // month and four-digit year, and appended after the fixed prefix.
            String formattedDate = DateUtils.getFormattedDate((System.currentTimeMillis()), "h:mm a, dd MMM yyyy");
            title = "General Started At "+formattedDate;
        }
        createConversation(context, title, callback);
    }

    /**
     * Creates a conversation, optionally queues a welcome request for its client group id, then
     * opens it. Every failure along the way reaches the callback as the same generic message, and
     * the original exception is dropped.
     */
    public static void startNewConversationWithWelcome(final Context context, final boolean takeOrder,  final boolean shouldSendWelcomeMessage,  final KBMGenericCallback<String, Exception> callback) {
        createConversation(context, new KBMGenericCallback<String, Exception>() {
            @Override
            public void onSuccess(String clientGroupId) {
                if(!TextUtils.isEmpty(clientGroupId)) {
                    // The welcome request is queued before the screen is opened and runs in the
                    // background, so it may complete after the activity starts.
                    if(shouldSendWelcomeMessage)
                        sendWelcomeMessageRequestToClientGroupId(context, clientGroupId);

                    // Opening requires the context to be an Activity, because
                    // showConversationWithId casts it.
                    showConversationWithId(context, clientGroupId, takeOrder , new KBMGenericCallback<String, Exception>() {
                        @Override
                        public void onSuccess(String success) {

                            // The caller receives a sentence containing the id, not the bare id,
                            // so callers needing the id must parse it or use createConversation.
                            callback.onSuccess("Starting new conversation with ID "+clientGroupId);
                        }

                        @Override
                        public void onFailure(Exception failure) {
                            callback.onFailure(new Exception("Failed to create a conversation"));
                        }
                    });
                }
                else {
                    callback.onFailure(new Exception("Failed to create a conversation"));
                }
            }

            @Override
            public void onFailure(Exception failure) {
                callback.onFailure(new Exception("Failed to create a conversation"));
            }
        });


    }

    /**
     * Creates a new conversation and opens it in ConversationActivity.
     * @param context Pass context.
     * @param callback Callback with new conversation ID String.
     */
    public static void startNewConversation(final Context context, final boolean takeOrder, final KBMGenericCallback<String, Exception> callback) {
        // Same flow with the welcome request turned off.
        startNewConversationWithWelcome(context, takeOrder,false,callback);
    }

    /**
     * Opens the conversation having specified id on the ConversationActivity.
     * @param context Pass context. Must be an Activity.
     * @param conversationUUID String object of the conversation
     * @param takeOrder Whether the conversation is inserted into the conversation list; its negation is passed as the "takeOrder" extra.
     * @param callback KBMGenericCallback<String, Exception> called on success.
     */
    public static void showConversationWithId(final Context context, String conversationUUID, final boolean takeOrder, final KBMGenericCallback<String, Exception> callback) {
        // The channel lookup runs on a new plain thread so it stays off the UI thread; the intent
        // is then built and started on the UI thread.
        new Thread(() -> {
            ChannelFeed channelFeed = ChannelClientService.getInstance(context).getChannelInfo(conversationUUID);
            // The fetched feed is converted to a Channel whose key and name fill the intent
            // extras; a failed lookup gives null for both and is reported to the callback.
            Channel channel = ChannelService.getInstance(context).getChannel(channelFeed);
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (channel == null) {
                        callback.onFailure(new Exception("Failed to load conversation with id " + conversationUUID));
                        return;
                    }
                    Intent mainActivityIntent = new Intent(context, ConversationActivity.class);
                    mainActivityIntent.putExtra("groupId", channel.getKey());
                    mainActivityIntent.putExtra("groupName", channel.getName());
                    // The extra holds the negation: takeOrder true stores false, and takeOrder
                    // false stores true.
                    mainActivityIntent.putExtra("takeOrder", !takeOrder);
                    context.startActivity(mainActivityIntent);
                    // The callback runs on the UI thread after startActivity returns; callback
                    // must be non-null.
                    callback.onSuccess("Success in loading conversationg with id "+ conversationUUID);
                }
            });
        }).start();
    }

    /**
     * Sets the interval of the isAlive broadcast.
     */

    public static void setIsAliveBroadcastInterval(Context context, Integer is_alive_interval) {
        // Stored in user preferences; a null Integer is passed through to the preference without a
        // check.
        LannoDexUserPreference.getInstance(context).setIsAliveInterval(is_alive_interval);
    }
}
