package com.lannodex.core.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.lannodex.commons.data.KBMPrefSettings;
import com.lannodex.commons.task.KBMTask;
import com.lannodex.core.api.account.user.LannoDexUserPreference;
import com.lannodex.core.listeners.KBMCallback;
import com.lannodex.core.listeners.KBMGenericCallback;
import com.lannodex.core.listeners.KBMLoginHandler;
import com.lannodex.core.ui.conversation.activity.ConversationActivity;
import com.lannodex.core.ui.conversation.adapter.DetailedConversationAdapterV2;
import com.lannodex.core.ui.uikit.messagelist.MessageViewHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import chatserver.ChatServer;

/** Base of the tests: the stand-in server on a free port, the kit pointed at it, waits for the kit's work, and the conversation screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class KitTest {

    protected Context context;
    protected ChatServer server;
    /** What the last callback made by callback(), into() or loginHandler() received: a value, or the Exception. */
    protected final AtomicReference<Object> result = new AtomicReference<>();
    /** The conversation screen that showScreen() or openScreen() opened; closed after the test. */
    protected ActivityController<ConversationActivity> screen;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = ChatServer.start(0);
        KBMPrefSettings.getInstance(context).setServerUrl(server.getUrl());
    }

    /** FileProvider keeps each authority's folders in a static cache, which would hold an earlier test's data folder. */
    @Before
    public void forgetFileProviderFolders() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @After
    public void stop() {
        if (screen != null) screen.pause().stop().destroy();
        server.stop();
    }

    /** Waits until the kit's background tasks are done and the main looper is idle. */
    public static void settle() throws InterruptedException {
        for (int quiet = 0; quiet < 3; ) {
            long end = System.currentTimeMillis() + 10000;
            while (busy() && System.currentTimeMillis() < end) Thread.sleep(5);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            quiet = busy() ? 0 : quiet + 1;
            Thread.sleep(5);
        }
    }

    private static boolean busy() {
        return KBMTask.EXECUTOR.getActiveCount() > 0 || !KBMTask.EXECUTOR.getQueue().isEmpty();
    }

    /** Settles until the condition holds (for work on plain threads or timers), failing after 10 s. */
    public static void settleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            settle();
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
    }

    /** Holds the kit's task threads until the latch opens, so work is seen while it waits. */
    protected static CountDownLatch holdTasks() {
        CountDownLatch latch = new CountDownLatch(1);
        for (int i = 0; i < KBMTask.EXECUTOR.getMaximumPoolSize(); i++) KBMTask.EXECUTOR.execute(() -> {
            try {
                latch.await();
            } catch (InterruptedException ignored) {
            }
        });
        return latch;
    }

    protected KBMCallback callback() {
        return new KBMCallback() {
            @Override public void onSuccess(Object response) { result.set(response); }
            @Override public void onError(Object error) { result.set(error); }
        };
    }

    protected <T> KBMGenericCallback<T, Exception> into() {
        return new KBMGenericCallback<T, Exception>() {
            @Override public void onSuccess(T response) { result.set(response); }
            @Override public void onFailure(Exception failure) { result.set(failure); }
        };
    }

    protected KBMLoginHandler loginHandler() {
        return new KBMLoginHandler() {
            @Override public void onSuccess(Context context) { result.set(true); }
            @Override public void onFailure(Exception exception) { result.set(exception); }
        };
    }

    /** Inits the kit and logs a user in through LannoDexManager, as a host app does. */
    protected void login(String token) throws InterruptedException {
        LannoDexManager.init(context, "company", "app");
        LannoDexManager.login(context, token, loginHandler());
        settle();
        if (!Boolean.TRUE.equals(result.get())) throw new AssertionError("login failed: " + result.get());
    }

    /** Posts to the server's agent side (/v1/agent/messages or /v1/agent/typing) for the logged-in user. */
    protected void agent(String what, JsonObject body) throws Exception {
        body.addProperty("userId", LannoDexUserPreference.getInstance(context).getUserId());
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + "/v1/agent/" + what).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (connection.getResponseCode() != 200) throw new AssertionError("agent call failed: " + connection.getResponseCode());
        connection.disconnect();
    }

    /** The agent replies with a text in a conversation (null: the user's default one). */
    protected void agentSays(String clientGroupId, String text) throws Exception {
        JsonObject body = new JsonObject();
        if (clientGroupId != null) body.addProperty("clientGroupId", clientGroupId);
        body.addProperty("message", text);
        agent("messages", body);
    }

    /** Opens the conversation screen as a host's activity does, through LannoDexManager.show. */
    protected ConversationActivity showScreen() throws InterruptedException {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        LannoDexManager.show(host);
        return openScreen(Shadows.shadowOf(host).getNextStartedActivity());
    }

    /** Starts the conversation screen from the intent the kit started and waits for its first load. */
    protected ConversationActivity openScreen(Intent intent) throws InterruptedException {
        if (intent == null) throw new AssertionError("no screen started");
        screen = Robolectric.buildActivity(ConversationActivity.class, intent).setup();
        RecyclerView list = screen.get().findViewById(R.id.conversation_list);
        settleUntil(() -> list.getAdapter() != null);
        settle();
        return screen.get();
    }

    /** The screen's visible message rows, laid out tall enough for all. */
    protected List<RecyclerView.ViewHolder> holders() {
        RecyclerView list = screen.get().findViewById(R.id.conversation_list);
        layOut(list);
        list.getItemAnimator().endAnimations();
        List<RecyclerView.ViewHolder> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder.getBindingAdapter() instanceof DetailedConversationAdapterV2 && holder.itemView.getVisibility() == View.VISIBLE) rows.add(holder);
        }
        return rows;
    }

    /** The screen's bubble showing the text. */
    protected MessageViewHolder bubble(String text) {
        for (RecyclerView.ViewHolder row : holders()) {
            if (row instanceof MessageViewHolder && ((MessageViewHolder) row).messageTextView.getText().toString().equals(text)) return (MessageViewHolder) row;
        }
        throw new AssertionError("no bubble " + text);
    }

    protected static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 40000);
    }
}
