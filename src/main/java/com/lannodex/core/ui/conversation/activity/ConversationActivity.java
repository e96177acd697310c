/*
 * The conversation screen that LannoDexManager opens. For now a shell: it holds the static
 * reference that dismiss() finishes and the entry points its callers use.
 */
package com.lannodex.core.ui.conversation.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.lannodex.core.ui.R;

public class ConversationActivity extends AppCompatActivity {

    public static ConversationActivity conversationActivity;

    public static Intent newIntent(Context context) {
        return new Intent(context, ConversationActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        conversationActivity = this;
        setContentView(R.layout.kbm_activity_conversation);
    }

    @Override
    protected void onDestroy() {
        if (conversationActivity == this) {
            conversationActivity = null;
        }
        super.onDestroy();
    }

    public void processingLocation() {
        // Filled by the attachment step: shares the location once permission is granted.
    }
}
