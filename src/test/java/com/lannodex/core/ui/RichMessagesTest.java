/*
 * Checks how rich messages posted by the agent are drawn in the conversation screen and what
 * tapping them does. Each test has rich() post a message whose metadata carries contentType 300, a
 * templateId and a JSON payload, then show() opens the screen through LannoDexManager.show. Taps
 * go through find(), which matches exact text in visible views, followed by settle(). Results are
 * read back either from sent(), which fetches the server's message list, or from intents the
 * screen started. The message-action and button-style delegates are set statically on
 * LannoDexManager, so they are set back to null after each test.
 */
package com.lannodex.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lannodex.core.LannoDex;
import com.lannodex.core.api.HttpRequestUtils;
import com.lannodex.core.api.conversation.Message;
import com.lannodex.core.ui.conversation.activity.KBMWebViewActivity;
import com.lannodex.core.ui.conversation.adapter.DetailedConversationAdapterV2;
import com.lannodex.core.ui.conversation.richmessaging.RichButtonStyleDelegateHelper;
import com.lannodex.core.ui.uikit.KBMImageView;
import com.lannodex.core.ui.uikit.PeekConstraintLayout;
import com.lannodex.core.ui.uikit.message.TextContentUI;
import com.lannodex.core.ui.uikit.messagelist.MessageViewHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Rich messages the agent posts, drawn on the screen LannoDexManager.show opens, and their taps. */
public class RichMessagesTest extends KitTest {

    @Before
    public void signIn() throws Exception {
        // JUnit runs the base class's @Before methods first, so the server URL is already set when
        // this login goes out.
        login("rich-user");
    }

    @After
    public void dropDelegates() {
        // Clears the delegates so a delegate set in one test does not change the next test's taps.
        LannoDexManager.setMessageActionDelegate(null);
        LannoDexManager.setRichMessageButtonStyleDelegate(null);
    }

    /** The agent posts a rich message of the template with its payload (and further metadata pairs). */
    private void rich(String text, int templateId, String payload, String... more) throws Exception {
        // The template id and content type go in as strings, not numbers.
        JsonObject metadata = new JsonObject();
        metadata.addProperty("contentType", "300");
        metadata.addProperty("templateId", String.valueOf(templateId));
        metadata.addProperty("payload", payload);
        // The extra arguments are read as key, value pairs. For example, rich(..., "citations", c)
        // adds a citations entry; an odd count fails on more[i + 1].
        for (int i = 0; i < more.length; i += 2) metadata.addProperty(more[i], more[i + 1]);
        JsonObject body = new JsonObject();
        body.addProperty("message", text);
        body.add("metadata", metadata);
        // agent() adds the logged-in userId to the body before posting it.
        agent("messages", body);
    }

    private void show() throws InterruptedException {
        // Drops the activity starts the application has recorded, so a later read sees only starts
        // caused by a tap.
        shadowOf(showScreen().getApplication()).clearNextStartedActivities();
    }

    /** The visible view showing the text under root. */
    private static TextView find(View root, String text) {
        // A hidden subtree is skipped entirely, so text inside a GONE layout is reported as
        // absent.
        if (root.getVisibility() != View.VISIBLE) return null;
        // Only a whole-text match counts, so "Yes" does not match a view reading "Yes please".
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        // The search is depth first in child order, and the first match is returned.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private void tap(String bubble, String text) throws InterruptedException {
        // A null from find() makes the test fail here with an exception. settle() then waits for
        // whatever the tap queued, such as a send.
        find(bubble(bubble).richMessageLayout, text).performClick();
        settle();
    }

    /** The user's messages as the server holds them. */
    private List<JsonObject> sent() throws Exception {
        List<JsonObject> sent = new ArrayList<>();
        // since=0 asks for the whole history; of that, only entries with type 2 are kept.
        for (JsonElement message : JsonParser.parseString(new HttpRequestUtils(context).get("/v1/messages?since=0")).getAsJsonArray()) {
            if (message.getAsJsonObject().get("type").getAsInt() == 2) sent.add(message.getAsJsonObject());
        }
        return sent;
    }

    private String key(String bubble) {
        // The key of the message the bubble shows; the tests expect the reply metadata to point
        // back at it.
        return bubble(bubble).message.getKeyString();
    }

    @Test
    public void quickRepliesSendTheirTextWithReplyMetadataAndCollapseOnceAnswered() throws Exception {
        // The second button has a message that differs from its title.
        rich("Did that help?", 6, "[{\"title\":\"Yes\"},{\"title\":\"No\",\"message\":\"No, not really\"}]");
        show();
        assertNotNull(find(bubble("Did that help?").richMessageLayout, "Yes"));
        String key = key("Did that help?");

        // Tapping "No" sends its message field, not its title. Its button index is "1" because the
        // index counts from 0 in payload order.
        tap("Did that help?", "No");
        assertEquals("No, not really", sent().get(0).get("message").getAsString());
        JsonObject metadata = sent().get(0).getAsJsonObject("metadata");
        assertEquals(key, metadata.get("suggestedReplyToId").getAsString());
        assertEquals("1", metadata.get("suggestedReplyToButtonIndex").getAsString());
        // Once the question is answered, its buttons are hidden.
        assertEquals(View.GONE, bubble("Did that help?").richMessageLayout.getVisibility());
        assertNotNull(bubble("No, not really"));
    }

    @Test
    public void aQuickReplyOrCardWithoutAReadablePayloadIsPreviewedByItsKind() {
        Message message = new Message();
        Map<String, String> metadata = new HashMap<>();
        metadata.put("contentType", "300");
        metadata.put("templateId", "6");
        // An empty payload for template 6 and a malformed one ("[{") for template 10 both fall
        // back to a preview naming the kind.
        metadata.put("payload", "");
        message.setMetadata(metadata);
        assertEquals(context.getString(R.string.com_kbm_conversation_message_suggested_reply), TextContentUI.latestMessageText(context, message));
        metadata.put("templateId", "10");
        metadata.put("payload", "[{");
        assertEquals(context.getString(R.string.com_kbm_conversation_message_card), TextContentUI.latestMessageText(context, message));
    }

    @Test
    public void buttonsAreStyledByTheHostAndReplyOrOpenTheirLink() throws Exception {
        // The host's delegate picks the text color by template id, and template 3 gets 0xFF00AA00.
        LannoDexManager.setRichMessageButtonStyleDelegate((message, templateId) -> {
            Bundle style = new Bundle();
            style.putInt(RichButtonStyleDelegateHelper.KEY_TEXT_COLOR, templateId == 3 ? 0xFF00AA00 : 0xFFAA0000);
            return style;
        });
        // The buttons are an untrusted link, a link marked fromTrustedSource, and a plain reply.
        rich("Your order", 3, "[{\"title\":\"Track it\",\"type\":\"link\",\"url\":\"https://shop.example/track\"},"
                + "{\"title\":\"Help\",\"type\":\"link\",\"url\":\"https://shop.example/help\",\"fromTrustedSource\":true},{\"title\":\"Cancel it\"}]");
        show();
        assertEquals(0xFF00AA00, find(bubble("Your order").richMessageLayout, "Track it").getCurrentTextColor());

        tap("Your order", "Track it");
        // The untrusted link goes to an external ACTION_VIEW intent carrying the URL.
        Intent browser = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://shop.example/track", browser.getDataString());
        tap("Your order", "Cancel it");
        // A plain button with no message field sends its title. It is the first entry in sent()
        // because nothing was sent before it.
        assertEquals("Cancel it", sent().get(0).get("message").getAsString());
        // A trusted link opens in the kit's web view, whose page may call back and close it.
        tap("Your order", "Help");
        Intent inApp = shadowOf(screen.get()).getNextStartedActivity();
        // The trusted link opens the kit's own web view activity instead of an external intent.
        assertEquals(KBMWebViewActivity.class.getName(), inApp.getComponent().getClassName());
        List<Intent> events = new ArrayList<>();
        // The receiver is registered before the web activity is built, so the close broadcast is
        // not missed.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                events.add(intent);
            }
        }, new IntentFilter(LannoDex.WEB_VIEW_EVENT_ACTION), Context.RECEIVER_NOT_EXPORTED);
        KBMWebViewActivity web = Robolectric.buildActivity(KBMWebViewActivity.class, inApp).setup().get();
        // The web view is read as the first child of the activity's content frame.
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://shop.example/help", shadowOf(view).getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        Object bridge = shadowOf(view).getJavascriptInterface("AndroidWebviewInterface");
        // The bridge is typed only as Object here, so close() is called by reflection, as the
        // page's script would call it.
        bridge.getClass().getMethod("close").invoke(bridge);
        settle();
        assertEquals("CLOSE_WEBVIEW", events.get(0).getStringExtra(LannoDex.WEB_VIEW_EVENT_ID));
        assertTrue(web.isFinishing());
    }

    @Test
    public void cardsScrollSideBySideAndStayAfterAButtonRepliesWithTheCardIndex() throws Exception {
        // The first card has an image served by the test server. The second has a link button
        // ahead of a plain button.
        rich("Our plans", 10, "[{\"title\":\"Basic\",\"description\":\"For one\",\"imageUrl\":\"" + server.getUrl() + "/basic.png\",\"buttons\":[{\"title\":\"Pick Basic\"}]},"
                + "{\"title\":\"Team\",\"description\":\"For five\",\"buttons\":[{\"title\":\"Info\",\"type\":\"link\",\"url\":\"https://shop.example/team\"},{\"title\":\"Pick Team\"}]}]");
        show();
        // The rich layout's first child is the horizontal list of cards.
        RecyclerView row = (RecyclerView) bubble("Our plans").richMessageLayout.getChildAt(0);
        assertEquals(2, row.getChildCount());
        assertTrue(row.getChildAt(1) instanceof PeekConstraintLayout);
        // Each card is 100 px narrower than the row, so the next one peeks in beside it.
        assertEquals(row.getWidth() - 100, row.getChildAt(1).getWidth());
        // If the row is 980 px wide, each card is 880 px and the second starts at 880, so 100 px
        // of it shows beside the first.
        assertEquals(row.getWidth() - 100, row.getChildAt(1).getLeft());
        assertTrue(((ViewGroup) ((ViewGroup) row.getChildAt(0)).getChildAt(0)).getChildAt(0) instanceof KBMImageView);
        assertNotNull(find(row.getChildAt(1), "For five"));
        String key = key("Our plans");

        // "Pick Team" is button 1 of card 1, both counting from 0, since "Info" comes first on
        // that card.
        tap("Our plans", "Pick Team");
        JsonObject metadata = sent().get(0).getAsJsonObject("metadata");
        assertEquals(key, metadata.get("suggestedReplyToId").getAsString());
        assertEquals("1", metadata.get("suggestedReplyToCardIndex").getAsString());
        assertEquals("1", metadata.get("suggestedReplyToButtonIndex").getAsString());
        // Unlike quick replies, the cards stay visible after a button replies.
        assertEquals(View.VISIBLE, bubble("Our plans").richMessageLayout.getVisibility());
    }

    @Test
    public void imagesShowWithCaptionsAndCitationsOpenTheirLinks() throws Exception {
        String citations = "{\"header\":\"Sources\",\"citations\":[{\"linkText\":\"Returns policy\",\"linkUrl\":\"https://shop.example/returns\"}]}";
        // The same citations JSON is attached to an image message (template 9) through the extra
        // pairs.
        rich("Here it is", 9, "[{\"url\":\"" + server.getUrl() + "/shoe.png\",\"caption\":\"The red shoe\"}]", "citations", citations);
        // The second message carries citations but no contentType, so it is drawn as a plain
        // answer.
        JsonObject metadata = new JsonObject();
        metadata.addProperty("citations", citations);
        JsonObject body = new JsonObject();
        body.addProperty("message", "Returns take 30 days");
        body.add("metadata", metadata);
        agent("messages", body);
        show();

        View image = bubble("Here it is").richMessageLayout;
        assertTrue(((ViewGroup) image).getChildAt(0) instanceof KBMImageView);
        assertNotNull(find(image, "The red shoe"));
        assertNotNull(find(image, "Sources"));
        tap("Here it is", "Returns policy");
        assertEquals("https://shop.example/returns", shadowOf(screen.get()).getNextStartedActivity().getDataString());
        // A plain answer lists its citations under the text.
        MessageViewHolder answer = bubble("Returns take 30 days");
        // The citations list is measured and laid out by hand, and row 0 is then built straight
        // from its adapter with no reused view.
        answer.citationsList.measure(0, 0);
        answer.citationsList.layout(0, 0, 1000, 1000);
        find(answer.citationsList.getAdapter().getView(0, null, answer.citationsList), "Returns policy").performClick();
        // This start is read from the application's shadow rather than the activity's.
        assertEquals("https://shop.example/returns", shadowOf(screen.get().getApplication()).getNextStartedActivity().getDataString());
        assertNotNull(find(answer.citationsRoot, "Sources"));
    }

    @Test
    public void aDropdownChoiceSendsItsValueAndThenShowsTheChoiceDisabled() throws Exception {
        rich("Which size?", 12, "{\"placeholder\":\"Choose a size\",\"options\":[{\"displayText\":\"Small\",\"value\":\"S\"},"
                + "{\"displayText\":\"Medium\",\"value\":\"M\",\"postbackMetadata\":\"{\\\"size\\\":\\\"m\\\"}\"}]}");
        show();
        Spinner spinner = bubble("Which size?").spinnerRoot.findViewById(R.id.rich_message_spinner);
        // Before any choice, the placeholder shows as the selected item.
        assertEquals("Choose a size", ((TextView) spinner.getSelectedView().findViewById(android.R.id.text1)).getText().toString());
        String key = key("Which size?");

        // Position 0 is the placeholder, so position 2 is the second option, "Medium".
        spinner.setSelection(2);
        // holders() lays out the list so the spinner's listener fires, and settle() waits for the
        // send.
        holders();
        settle();
        JsonObject reply = sent().get(0);
        assertEquals("M", reply.get("message").getAsString());
        JsonObject metadata = reply.getAsJsonObject("metadata");
        assertEquals(key, metadata.get("dropdownReplyToId").getAsString());
        assertEquals("true", metadata.get("isDropdownReply").getAsString());
        // The option's postbackMetadata is an escaped JSON string, and its keys are merged into
        // the reply metadata beside the dropdown keys.
        assertEquals("m", metadata.get("size").getAsString());
        // The bubble is looked up again because the row may be rebound with new views after the
        // reply.
        spinner = bubble("Which size?").spinnerRoot.findViewById(R.id.rich_message_spinner);
        assertTrue(!spinner.isEnabled());
        assertEquals("Medium", ((TextView) spinner.getSelectedView().findViewById(android.R.id.text1)).getText().toString());
    }

    @Test
    public void aSystemMessageShowsItsTextTintedByItsKind() throws Exception {
        // An empty message text; the shown text and its kind come from the payload.
        rich("", 13, "{\"text\":\"The agent left\",\"type\":\"NOTIFICATION_WARNING\"}");
        show();
        View row = null;
        // If several system rows are shown, the last one wins.
        for (RecyclerView.ViewHolder holder : holders()) if (holder instanceof DetailedConversationAdapterV2.SystemMessageViewHolder) row = holder.itemView;
        assertNotNull(find(row, "The agent left"));
        // The accessibility text is the kind's prefix string followed directly by the message
        // text.
        assertEquals(context.getString(R.string.com_kbm_system_message_notification_warning_a11y_text) + "The agent left",
                row.findViewById(R.id.system_message_root).getContentDescription().toString());
    }

    @Test
    public void aSetDelegateReceivesTheActionInPlaceOfTheDefault() throws Exception {
        List<Object[]> actions = new ArrayList<>();
        // The delegate records the action name, its data and the reply metadata for each tap.
        LannoDexManager.setMessageActionDelegate((c, action, message, data, replyMetadata) -> actions.add(new Object[]{action, data, replyMetadata}));
        rich("Pick one", 6, "[{\"title\":\"Yes\"},{\"title\":\"Site\",\"type\":\"link\",\"url\":\"https://shop.example\"}]");
        show();

        tap("Pick one", "Yes");
        tap("Pick one", "Site");
        assertEquals("quickReply", actions.get(0)[0]);
        assertEquals("Yes", actions.get(0)[1]);
        assertEquals("link", actions.get(1)[0]);
        assertEquals("https://shop.example", ((Bundle) actions.get(1)[1]).getString("linkUrl"));
        // With a delegate set, nothing is sent, no activity starts, and the quick replies stay
        // visible.
        assertTrue(sent().isEmpty());
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
        assertNotNull(find(bubble("Pick one").richMessageLayout, "Yes"));
    }
}
