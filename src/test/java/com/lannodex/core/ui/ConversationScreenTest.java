package com.lannodex.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.lannodex.core.api.HttpRequestUtils;
import com.lannodex.core.api.conversation.Message;
import com.lannodex.core.api.conversation.database.MessageDatabaseService;
import com.lannodex.core.channel.service.ChannelClientService;
import com.lannodex.core.ui.conversation.activity.ConversationActivity;
import com.lannodex.core.ui.uikit.message.TextContentUI;
import com.lannodex.core.ui.uikit.messagelist.MessageViewHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/** The conversation screen as LannoDexManager opens it, against the stand-in server. */
public class ConversationScreenTest extends KitTest {

    private ConversationActivity activity;

    @Before
    public void signIn() throws Exception {
        login("screen-user");
    }

    @After
    public void dropRegex() {
        LannoDexManager.setRestrictedWordRegex(null);
    }

    /** What each row shows: a bubble's text, else the row's visible texts. */
    private List<String> rows() {
        List<String> texts = new ArrayList<>();
        for (RecyclerView.ViewHolder row : holders()) {
            texts.add(row instanceof MessageViewHolder ? ((MessageViewHolder) row).messageTextView.getText().toString() : texts(row.itemView).trim());
        }
        return texts;
    }

    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText() + " ";
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    private String description(String text) {
        return String.valueOf(bubble(text).container.getContentDescription());
    }

    private void type(String text) {
        ((TextView) activity.findViewById(R.id.message_edit_text)).setText(text);
        activity.findViewById(R.id.send_button).performClick();
    }

    private void search(String query) throws InterruptedException {
        ((TextView) activity.findViewById(R.id.conversation_search)).setText(query);
        settle();
    }

    @Test
    public void showOpensTheDefaultConversationWithItsMessagesAndMarksThemRead() throws Exception {
        agentSays(null, "Hello, how can we help?");
        activity = showScreen();

        assertEquals(Arrays.asList("Today", "1 unread message.", "Hello, how can we help?"), rows());
        assertTrue(description("Hello, how can we help?").contains("Agent"));
        assertEquals(0, new MessageDatabaseService(context).getTotalUnreadCount());
        assertTrue(new HttpRequestUtils(context).get("/v1/messages?since=0").contains("\"read\":true"));

        LannoDexManager.dismiss();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showConversationWithIdOpensThatConversationUnderItsName() throws Exception {
        agentSays(null, "In the default conversation");
        LannoDexManager.createConversation(context, "Billing", into());
        settle();
        String clientGroupId = (String) result.get();
        agentSays(clientGroupId, "About your bill");
        result.set(null);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        LannoDexManager.showConversationWithId(host, clientGroupId, false, into());
        settleUntil(() -> result.get() != null);
        activity = openScreen(shadowOf(host).getNextStartedActivity());

        assertEquals(Arrays.asList("Today", "1 unread message.", "About your bill"), rows());
        assertEquals("Billing", String.valueOf(((Toolbar) activity.findViewById(R.id.conversation_toolbar)).getTitle()));
    }

    @Test
    public void aSentTextShowsPendingThenSentAndReachesTheServer() throws Exception {
        activity = showScreen();

        // The kit's task threads are held, so the row is seen before the server answers.
        CountDownLatch hold = holdTasks();
        type("  Where is my order?  ");
        assertEquals(Arrays.asList("Today", "Where is my order?"), rows());
        assertTrue(description("Where is my order?"), description("Where is my order?").contains("sending"));
        assertEquals("", ((TextView) activity.findViewById(R.id.message_edit_text)).getText().toString());
        hold.countDown();

        settleUntil(() -> description("Where is my order?").contains("sent at"));
        assertTrue(new HttpRequestUtils(context).get("/v1/messages?since=0").contains("Where is my order?"));
    }

    @Test
    public void anEmptyOrRestrictedMessageIsNotSent() throws Exception {
        LannoDexManager.setRestrictedWordRegex("(?i)\\bdarn\\b");
        activity = showScreen();
        TextView editText = activity.findViewById(R.id.message_edit_text);

        type("   ");
        assertEquals(Collections.emptyList(), rows());
        type("Well DARN it");
        assertEquals(Collections.emptyList(), rows());
        assertNotNull(editText.getError());
        assertEquals("Well DARN it", editText.getText().toString());
        type("Darnell says hi");
        assertEquals(Arrays.asList("Today", "Darnell says hi"), rows());
        settle();
        assertFalse(new HttpRequestUtils(context).get("/v1/messages?since=0").contains("DARN"));
    }

    @Test
    public void theAgentsTypingAndReplyArriveWhileTheScreenIsOpen() throws Exception {
        activity = showScreen();
        View typing = activity.findViewById(R.id.typing_indicator_layout);
        assertEquals(View.GONE, typing.getVisibility());

        JsonObject body = new JsonObject();
        body.addProperty("typing", true);
        agent("typing", body);
        settleUntil(() -> typing.getVisibility() == View.VISIBLE);
        agentSays(null, "Your order ships today");
        settleUntil(() -> rows().contains("Your order ships today"));
        assertEquals(View.GONE, typing.getVisibility());
        assertEquals(Arrays.asList("Today", "Your order ships today"), rows());

        screen.pause();
        agentSays(null, "Not polled while paused");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        settle();
        assertFalse(rows().contains("Not polled while paused"));
    }

    @Test
    public void searchFiltersTheRowsAndHighlightsTheQuery() throws Exception {
        agentSays(null, "apple pie");
        agentSays(null, "banana split");
        activity = showScreen();

        search("APPLE");
        settleUntil(() -> rows().equals(Collections.singletonList("apple pie")));
        Spanned text = (Spanned) bubble("apple pie").messageTextView.getText();
        ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(0, text.getSpanStart(spans[0]));
        assertEquals(5, text.getSpanEnd(spans[0]));

        agentSays(null, "apple crumble");
        settleUntil(() -> rows().equals(Arrays.asList("apple pie", "apple crumble")));
        search("");
        settleUntil(() -> rows().size() == 5);
        assertEquals(Arrays.asList("Today", "2 unread messages.", "apple pie", "banana split", "apple crumble"), rows());
    }

    /** Picks an item of the context menu that a long press on the bubble opens. */
    private void menu(String bubble, int item) {
        bubble(bubble).container.performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, item, item);
    }

    @Test
    public void aBubblesMenuCopiesItsText() throws Exception {
        agentSays(null, "Order 4711 is on its way");
        activity = showScreen();
        menu("Order 4711 is on its way", MessageViewHolder.MENU_COPY);
        assertEquals("Order 4711 is on its way", context.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** A message kept on the device as the sync would keep it. */
    private static Message stored(String clientGroupId, short type, String author, long time, String text) {
        Message message = new Message();
        message.setKeyString(text);
        message.setClientGroupId(clientGroupId);
        message.setType(type);
        message.setAuthorName(author);
        message.setCreatedAtTime(time);
        message.setMessage(text);
        message.setRead(true);
        message.setSentToServer(true);
        return message;
    }

    private String defaultConversation() {
        return ChannelClientService.getInstance(context).getChannelInfo("default").getClientGroupId();
    }

    @Test
    public void callAndLinkRowsShowWhatTheMessageHolds() throws Exception {
        String clientGroupId = defaultConversation();
        long now = System.currentTimeMillis();
        Message call = stored(clientGroupId, Message.TYPE_INBOX, "Agent", now - 3000, "a call");
        call.setContentType(Message.ContentType.VIDEO_CALL.getValue());
        Map<String, String> metadata = new HashMap<>();
        metadata.put("MSG_TYPE", "CALL_MISSED");
        metadata.put("CALL_AUDIO_ONLY", "true");
        call.setMetadata(metadata);
        MessageDatabaseService database = new MessageDatabaseService(context);
        database.createMessage(call);
        database.createMessage(stored(clientGroupId, Message.TYPE_INBOX, "Agent", now - 2000, "Write to help@shop.com or see https://shop.com/faq"));
        database.createMessage(stored(clientGroupId, Message.TYPE_INBOX, "Agent", now - 1000, "**Sale** (see https://shop.com/deal?p=$5) now"));
        database.createMessage(stored(clientGroupId, Message.TYPE_INBOX, "Agent", now - 500, "Mail [us](help@shop.com) or see [the shop](https://shop.com)"));
        activity = showScreen();

        ImageView icon = null;
        for (RecyclerView.ViewHolder row : holders()) {
            if (row.itemView.findViewById(R.id.brand_messenger_call_image_type) != null) icon = row.itemView.findViewById(R.id.brand_messenger_call_image_type);
        }
        assertEquals(R.drawable.kbm_ic_communication_call_missed, shadowOf(icon.getDrawable()).getCreatedFromResId());
        Spanned links = (Spanned) bubble("Write to help@shop.com or see https://shop.com/faq").messageTextView.getText();
        assertEquals(2, links.getSpans(0, links.length(), URLSpan.class).length);
        bubble("Sale (see https://shop.com/deal?p=$5) now");
        // A tap on a link of a markdown text that has both kinds writes a mail or opens the page.
        TextView markdown = bubble("Mail us or see the shop").messageTextView;
        ((Spanned) markdown.getText()).getSpans(5, 6, ClickableSpan.class)[0].onClick(markdown);
        assertEquals("mailto:help@shop.com", shadowOf(activity).getNextStartedActivity().getDataString());
        ((Spanned) markdown.getText()).getSpans(16, 17, ClickableSpan.class)[0].onClick(markdown);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://shop.com", page.getDataString());
    }

    @Test
    public void anHtmlIntroductionLinksItsPlainAddress() throws Exception {
        LannoDexManager.setWidgetId(context, "widget-html-intro");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        LannoDexManager.show(host);
        settle();
        activity = openScreen(shadowOf(host).getNextStartedActivity());
        RecyclerView list = activity.findViewById(R.id.conversation_list);
        layOut(list);
        Spanned header = (Spanned) ((TextView) list.findViewById(R.id.header_text)).getText();
        assertEquals("Hi! See https://shop.com/help", header.toString().trim());
        TextContentUI.FocusableClickableSpan[] links = header.getSpans(0, header.length(), TextContentUI.FocusableClickableSpan.class);
        assertEquals(1, links.length);
        assertEquals("https://shop.com/help", header.subSequence(header.getSpanStart(links[0]), header.getSpanEnd(links[0])).toString());
    }

    @Test
    public void rowsAreGroupedBySideAuthorAndDayUnderDateHeaders() throws Exception {
        String clientGroupId = defaultConversation();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -3);
        day.set(Calendar.HOUR_OF_DAY, 10);
        long old = day.getTimeInMillis();
        MessageDatabaseService database = new MessageDatabaseService(context);
        database.createMessage(stored(clientGroupId, Message.TYPE_INBOX, "Agent", old, "first"));
        database.createMessage(stored(clientGroupId, Message.TYPE_INBOX, "Agent", old + 60000, "second"));
        database.createMessage(stored(clientGroupId, Message.TYPE_INBOX, "Bot", old + 120000, "other author"));
        database.createMessage(stored(clientGroupId, Message.TYPE_OUTBOX, "Me", old + 180000, "my side"));
        database.createMessage(stored(clientGroupId, Message.TYPE_OUTBOX, "Me", System.currentTimeMillis(), "next day"));
        activity = showScreen();

        List<String> rows = rows();
        assertEquals(Arrays.asList("first", "second", "other author", "my side", "Today", "next day"), rows.subList(1, 7));
        assertTrue(rows.get(0), rows.get(0).contains(new SimpleDateFormat("MMM dd, yyyy").format(day.getTime())));
        assertEquals(7, rows.size());
        // Only the first bubble of a group names its author, and only the last shows the time.
        assertEquals(View.VISIBLE, bubble("first").nameTextLayout.getVisibility());
        assertEquals(View.GONE, bubble("first").timeContainer.getVisibility());
        assertEquals(View.GONE, bubble("second").nameTextLayout.getVisibility());
        assertEquals(View.VISIBLE, bubble("second").timeContainer.getVisibility());
        assertEquals(View.VISIBLE, bubble("other author").nameTextLayout.getVisibility());
        assertEquals(View.VISIBLE, bubble("my side").timeContainer.getVisibility());
        assertEquals(View.VISIBLE, bubble("next day").nameTextLayout.getVisibility());
    }
}
