/*
 * Shows the image file of a message full screen. The message comes as JSON in the extra
 * "message_json"; without a readable message or file the screen closes.
 */
package com.lannodex.core.ui.conversation.activity;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.lannodex.commons.json.GsonUtils;
import com.lannodex.core.api.conversation.Message;
import com.lannodex.core.ui.R;

import java.io.File;

public class FullScreenImageActivity extends AppCompatActivity {

    public static final String MESSAGE_JSON = "message_json";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kbm_activity_full_screen_image);
        Message message = (Message) GsonUtils.getObjectFromJson(getIntent().getStringExtra(MESSAGE_JSON), Message.class);
        if (message == null || message.getFilePaths() == null || message.getFilePaths().isEmpty()) {
            finish();
            return;
        }
        ImageView imageView = findViewById(R.id.full_screen_image);
        Glide.with(this).load(new File(message.getFilePaths().get(0))).into(imageView);
    }
}
