/*
 * Tests the widget calls of LannoDexManager against widget configurations the test server serves
 * by widget id. check() sets the widget id, clears result, runs one call with the callback from
 * into(), waits with settle() and returns the outcome, so each assertion reads as one call's
 * answer. Show calls run on a Robolectric host activity, and opened() reads which screen that
 * activity was asked to start. WidgetLocalRepository is read afterwards to see which configuration
 * was stored.
 */
package com.lannodex.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lannodex.core.LannoDex;
import com.lannodex.core.listeners.KBMGenericCallback;
import com.lannodex.core.ui.conversation.activity.ConversationActivity;
import com.lannodex.core.widget.KBMWidget;
import com.lannodex.core.widget.WidgetLocalRepository;
import com.lannodex.core.widget.WidgetService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.util.Arrays;

/** The widget jobs of LannoDexManager against the stand-in server's widgets.json. */
public class WidgetTest extends KitTest {

    /**
     * Lets static LannoDexManager methods of shape (Context, callback), and lambdas wrapping the
     * show calls, be passed to check(). The raw KBMGenericCallback fits each method whatever its
     * result type, hence the suppressed warning.
     */
    @SuppressWarnings("rawtypes")
    private interface Check {
        void run(Context context, KBMGenericCallback callback);
    }

    /** Runs a check of LannoDexManager for the widget and returns what its callback got. */
    private Object check(String widgetId, Check check) throws InterruptedException {
        LannoDexManager.setWidgetId(context, widgetId);
        // Clearing result first means a call that never answers returns null, not the previous
        // check's outcome.
        result.set(null);
        check.run(context, into());
        settle();
        return result.get();
    }

    private WidgetLocalRepository repository() {
        return WidgetLocalRepository.getInstance(context);
    }

    /** The screen the host activity was last asked to open, or null. */
    private static String opened(Activity host) {
        Intent intent = Shadows.shadowOf(host).getNextStartedActivity();
        // getNextStartedActivity removes the intent it returns. A later call gives null unless
        // another screen was started, which the failing-show test relies on.
        return intent != null ? intent.getComponent().getClassName() : null;
    }

    @Test
    public void initWithWidgetIdLearnsTheApplicationId() throws Exception {
        // The application key is passed as null and must be learnt from the widget's
        // configuration: demo-widget gives demo-app. An unknown widget leaves it unset, and the
        // callback fails with appId is null.
        LannoDexManager.init(context, "ck", null, "demo-widget", callback());
        settle();
        assertEquals(true, result.get());
        assertEquals("demo-app", LannoDex.getInstance(context).getApplicationKey());
        LannoDexManager.init(context, "ck", null, "unknown", callback());
        settle();
        assertEquals("appId is null", ((Exception) result.get()).getMessage());
    }

    @Test
    public void showVariantsRefreshTheConfigurationFirst() throws Exception {
        // A set-up activity is needed because show starts ConversationActivity from it.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(true, check("demo-widget", (c, callback) -> LannoDexManager.show(host, callback)));
        assertEquals(ConversationActivity.class.getName(), opened(host));
        assertEquals("#1E6FD9", repository().getBrandColor());
        // demo-widget stores a hash response with enabled true, while widget-no-hash leaves it
        // null. Each show therefore replaces the stored configuration instead of keeping the
        // earlier hash.
        assertTrue(repository().getWidgetHashResponse().contains("\"enabled\":true"));
        assertEquals(true, check("widget-unmet-rule", (c, callback) -> LannoDexManager.showWithWelcome(host, callback)));
        assertEquals(ConversationActivity.class.getName(), opened(host));
        assertEquals("#2E7D32", repository().getBrandColor());
        assertEquals(true, check("widget-no-hash", (c, callback) -> LannoDexManager.showConversationList(host, callback)));
        assertEquals(ConversationActivity.class.getName(), opened(host));
        assertEquals("#6A1B9A", repository().getBrandColor());
        assertNull(repository().getWidgetHashResponse());
    }

    @Test
    public void screensReadTheStoredConfigurationWithFallbacks() throws Exception {
        // saveConfig alone fetches and stores the configuration without opening a screen.
        // widget-unmet-rule sets an action color, two extensions, typing and read receipts off,
        // and a fixed intro with its text.
        assertEquals(true, check("widget-unmet-rule", LannoDexManager::saveConfig));
        assertEquals("#C62828", repository().getActionColor());
        assertEquals(Arrays.asList("png", "pdf"), repository().getSupportedExtensionsAsList());
        assertTrue(WidgetService.shouldCheckForSupportedFileFormats(context));
        assertFalse(repository().isTypingIndicatorEnabled());
        assertFalse(repository().isOutboundReadReceiptsEnabled());
        assertTrue(repository().isIntroPaneFixed());
        assertEquals("Fixed intro", repository().getIntroductionText());
        assertEquals(true, check("widget-no-hash", LannoDexManager::saveConfig));
        // A widget without these settings falls back to an empty action color, no file-format
        // check, typing and read receipts on, an intro pane that is not fixed and no intro text.
        assertEquals("", repository().getActionColor());
        assertFalse(WidgetService.shouldCheckForSupportedFileFormats(context));
        assertTrue(repository().isTypingIndicatorEnabled());
        assertTrue(repository().isOutboundReadReceiptsEnabled());
        assertFalse(repository().isIntroPaneFixed());
        assertNull(repository().getIntroductionText());
    }

    @Test
    public void showOpensOnTheStoredResponsesWhenTheRefreshFails() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(true, check("demo-widget", LannoDexManager::saveConfig));
        // With the server stopped, the refresh inside show fails. demo-widget still opens from the
        // configuration saved just before. widget-unmet-rule was never saved, so its show fails
        // and opens nothing.
        server.stop();
        assertEquals(true, check("demo-widget", (c, callback) -> LannoDexManager.show(host, callback)));
        assertEquals(ConversationActivity.class.getName(), opened(host));
        assertTrue(check("widget-unmet-rule", (c, callback) -> LannoDexManager.show(host, callback)) instanceof Exception);
        assertNull(opened(host));
    }

    @Test
    public void checksAnswerFromTheServersData() throws Exception {
        // The hash check is false both for a disabled widget and for one without a hash, and the
        // disabled widget also fails the display conditions.
        assertEquals(true, check("demo-widget", LannoDexManager::isWidgetHashEnabled));
        assertEquals(false, check("widget-disabled", LannoDexManager::isWidgetHashEnabled));
        assertEquals(false, check("widget-no-hash", LannoDexManager::isWidgetHashEnabled));
        assertEquals(true, check("demo-widget", LannoDexManager::isAllDisplayConditionsMet));
        assertEquals(false, check("widget-disabled", LannoDexManager::isAllDisplayConditionsMet));
        assertEquals(false, check("demo-widget", LannoDexManager::shouldThrottle));
        assertEquals(true, check("demo-widget", LannoDexManager::isDeviceGeoIPAllowed));
        assertEquals(true, check("widget-no-hash", LannoDexManager::isDeviceGeoIPAllowed));
        assertEquals(2, ((KBMWidget.DisplayCondition[]) check("demo-widget", LannoDexManager::getAllDisplayConditions)).length);
        // Every check answers an id the server does not know with the same not-found message,
        // which embeds the id.
        for (Check failing : Arrays.<Check>asList(LannoDexManager::isWidgetHashEnabled, LannoDexManager::isAllDisplayConditionsMet,
                LannoDexManager::shouldThrottle, LannoDexManager::isDeviceGeoIPAllowed, LannoDexManager::getAllDisplayConditions)) {
            assertEquals("Widget missing not found", ((Exception) check("missing", failing)).getMessage());
        }
    }

    @Test
    public void throttleListsAndRules() throws Exception {
        // The throttle and geo checks each get a widget whose rules force one answer, covering
        // both outcomes for each call.
        assertEquals(true, check("widget-throttle-0", LannoDexManager::shouldThrottle));
        assertEquals(false, check("widget-throttle-100", LannoDexManager::shouldThrottle));
        assertEquals(true, check("widget-whitelist", LannoDexManager::isDeviceGeoIPAllowed));
        assertEquals(false, check("widget-blacklist", LannoDexManager::isDeviceGeoIPAllowed));
        assertEquals(true, check("widget-white-and-black", LannoDexManager::isDeviceGeoIPAllowed));
        assertEquals(false, check("widget-whitelist-elsewhere", LannoDexManager::isDeviceGeoIPAllowed));
        assertEquals(false, check("widget-unmet-rule", LannoDexManager::isAllDisplayConditionsMet));
    }
}
