package com.lannodex.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lannodex.commons.people.channel.Channel;
import com.lannodex.core.api.conversation.LannoDexConversationService;
import com.lannodex.core.api.conversation.Message;
import com.lannodex.core.api.conversation.database.MessageDatabaseService;
import com.lannodex.core.channel.service.ChannelService;
import com.lannodex.core.ui.conversation.activity.ConversationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** The conversation jobs of LannoDexManager against the stand-in server. */
public class ConversationJobsTest extends KitTest {

    private static final String WELCOME = "Welcome! An agent will be with you shortly.";

    @Before
    public void signIn() throws Exception {
        login("conversation-user");
        LannoDexManager.setWidgetId(context, "demo-widget");
    }

    @After
    public void dropDelegate() {
        LannoDexManager.setConversationDelegate(null);
    }

    private String create(String title) throws InterruptedException {
        result.set(null);
        if (title == null) LannoDexManager.createConversation(context, into());
        else LannoDexManager.createConversation(context, title, into());
        settle();
        return (String) result.get();
    }

    private List<String> texts(String clientGroupId) {
        List<String> texts = new ArrayList<>();
        for (Message m : new LannoDexConversationService(context).getMessagesSynced(clientGroupId, null, null, null, null)) {
            texts.add(m.getMessage());
        }
        return texts;
    }

    @Test
    public void createConversationKeepsItWithItsTitle() throws Exception {
        Channel help = ChannelService.getInstance(context).getChannelByClientGroupId(create("Help"));
        assertEquals("Help", help.getName());
        assertNotNull(help.getKey());
        Channel untitled = ChannelService.getInstance(context).getChannelByClientGroupId(create(null));
        assertEquals(context.getString(R.string.com_kbm_default_new_conversation_title), untitled.getName());
        assertEquals("New conversation", untitled.getName());
    }

    @Test
    public void refusedCreateReachesOnFailure() throws Exception {
        result.set(null);
        LannoDexManager.createConversation(context, " ", into());
        settle();
        assertEquals("Failed to create a conversation", ((Exception) result.get()).getMessage());
    }

    @Test
    public void showConversationWithIdOpensTheScreenOnIt() throws Exception {
        String id = create("Orders");
        MessageDatabaseService.clearAllData(context);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        result.set(null);
        LannoDexManager.showConversationWithId(activity, id, true, into());
        settleUntil(() -> result.get() != null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), started.getComponent().getClassName());
        Channel kept = ChannelService.getInstance(context).getChannelByClientGroupId(id);
        assertEquals(kept.getKey(), (Integer) started.getIntExtra("groupId", -1));
        assertEquals("Orders", started.getStringExtra("groupName"));
        assertFalse(started.getBooleanExtra("takeOrder", true));

        result.set(null);
        LannoDexManager.showConversationWithId(activity, "no-such-conversation", true, into());
        settleUntil(() -> result.get() != null);
        assertEquals("Failed to load conversation with id no-such-conversation", ((Exception) result.get()).getMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void startNewConversationCreatesOpensAndWelcomesWhenAsked() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        result.set(null);
        LannoDexManager.startNewConversationWithWelcome(activity, false, true, into());
        settleUntil(() -> result.get() != null);
        String id = ((String) result.get()).replace("Starting new conversation with ID ", "");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("New conversation", started.getStringExtra("groupName"));
        assertTrue(started.getBooleanExtra("takeOrder", false));
        assertEquals(List.of(WELCOME), texts(id));

        result.set(null);
        LannoDexManager.startNewConversation(activity, true, into());
        settleUntil(() -> result.get() != null);
        String plain = ((String) result.get()).replace("Starting new conversation with ID ", "");
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(texts(plain).isEmpty());
    }

    @Test
    public void welcomeGoesToTheNamedOrTheDefaultConversation() throws Exception {
        String first = create("First");
        String second = create("Second");
        LannoDexManager.sendWelcomeMessageRequestToClientGroupId(context, second);
        settle();
        assertEquals(List.of(WELCOME), texts(second));
        assertTrue(texts(first).isEmpty());
        LannoDexManager.sendWelcomeMessageRequest(context);
        settle();
        assertEquals(List.of(WELCOME), texts(first));
    }

    @Test
    public void hasOpenConversationAsksTheServer() throws Exception {
        LannoDexManager.hasOpenConversation(context, callback());
        settle();
        assertEquals(false, result.get());
        create("Open");
        LannoDexManager.hasOpenConversation(context, callback());
        settle();
        assertEquals(true, result.get());
    }

    @Test
    public void onlyUnreadReceivedMessagesCount() throws Exception {
        String id = create("Count");
        String other = create("Other");
        Message pending = new Message(); // the server refuses it: it stays unsent and unread
        pending.setClientGroupId("no-such-conversation");
        pending.setMessage("hello");
        new LannoDexConversationService(context).sendMessage(pending, null);
        settle();
        agentSays(id, "one");
        agentSays(other, "two");
        assertEquals(2, LannoDexManager.getTotalUnreadCount(context));
        new LannoDexConversationService(context).getMessagesSynced(id, null, null, null, true);
        agentSays(id, "three");
        LannoDexManager.getTotalUnreadCountAsync(context, into());
        settle();
        assertEquals(2, result.get());
    }

    @Test
    public void delegateHearsEachReceivedMessageOnceAndSyncStoresNoDuplicate() throws Exception {
        List<Message> heard = new ArrayList<>();
        LannoDexManager.setConversationDelegate(heard::add);
        String id = create("Delegate");
        Message mine = new Message();
        mine.setClientGroupId(id);
        mine.setMessage("question");
        new LannoDexConversationService(context).sendMessage(mine, null);
        settle();
        agentSays(id, "answer");
        assertEquals(1, LannoDexManager.getTotalUnreadCount(context));
        assertEquals(1, heard.size());
        assertEquals("answer", heard.get(0).getMessage());
        assertTrue(new MessageDatabaseService(context).getMessage(mine.getKeyString()).isDeliveredAndRead());
        // reading it changes "answer" on the server, so the next sync brings it again
        new LannoDexConversationService(context).getMessagesSynced(id, null, null, null, true);
        assertEquals(List.of("question", "answer"), texts(id));
        assertEquals(1, heard.size());
        assertEquals(0, LannoDexManager.getTotalUnreadCount(context));
    }
}
