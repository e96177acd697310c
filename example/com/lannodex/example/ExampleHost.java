/*
 * The host's part, run under Robolectric (the Android host here): start the stand-in chat server,
 * point the kit at it, then init, login and show, and print what the conversation screen shows.
 * Run it with the README's start command.
 */
package com.lannodex.example;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.lannodex.commons.data.KBMPrefSettings;
import com.lannodex.core.listeners.KBMLoginHandler;
import com.lannodex.core.ui.KitTest;
import com.lannodex.core.ui.LannoDexManager;
import com.lannodex.core.ui.R;
import com.lannodex.core.ui.conversation.activity.ConversationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import chatserver.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        ChatServer server = ChatServer.start(0);
        Context context = RuntimeEnvironment.getApplication();
        KBMPrefSettings.getInstance(context).setServerUrl(server.getUrl());

        LannoDexManager.init(context, "example-company", "example-app");
        AtomicBoolean answered = new AtomicBoolean();
        LannoDexManager.login(context, "example-user-token", new KBMLoginHandler() {
            @Override public void onSuccess(Context context) { answered.set(true); System.out.println("Logged in."); }
            @Override public void onFailure(Exception exception) { answered.set(true); System.out.println("Login failed: " + exception.getMessage()); }
        });
        KitTest.settleUntil(answered::get);

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        LannoDexManager.show(host);
        Robolectric.buildActivity(ConversationActivity.class, Shadows.shadowOf(host).getNextStartedActivity()).setup();
        RecyclerView list = ConversationActivity.conversationActivity.findViewById(R.id.conversation_list);
        KitTest.settleUntil(() -> list.getAdapter() != null);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);

        Toolbar toolbar = ConversationActivity.conversationActivity.findViewById(R.id.conversation_toolbar);
        System.out.println("The conversation screen shows \"" + toolbar.getTitle() + "\":");
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collectTexts(list.getChildAt(i), texts);
            if (!texts.isEmpty()) System.out.println("  " + String.join(" | ", texts));
        }
        LannoDexManager.dismiss();
        server.stop();
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
