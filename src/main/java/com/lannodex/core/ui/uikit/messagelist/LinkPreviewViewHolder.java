/*
 * Row for a message whose text holds a URL: link_preview_layout shows the link's host as title and
 * the URL. A tap opens a YouTube or Vimeo video in the kit's full-screen players (ids parsed by
 * VideoUtils), and any other link through KBMLinkPreview.OpenLinkTask.
 */
package com.lannodex.core.ui.uikit.messagelist;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Patterns;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannodex.commons.people.channel.Channel;
import com.lannodex.commons.people.contact.Contact;
import com.lannodex.core.api.conversation.Message;
import com.lannodex.core.ui.KBMCustomizationSettings;
import com.lannodex.core.ui.R;
import com.lannodex.core.ui.conversation.richmessaging.views.KBMLinkPreview;
import com.lannodex.core.ui.uikit.video.VideoUtils;
import com.lannodex.core.ui.uikit.video.activity.LannoDexFullScreenVimeoPlayerActivity;
import com.lannodex.core.ui.uikit.video.activity.LannoDexFullScreenYoutubePlayerActivity;
import com.lannodex.core.ui.uilistener.ContextMenuClickListener;
import com.lannodex.core.ui.uilistener.LannoDexStoragePermissionListener;

import java.util.List;
import java.util.regex.Matcher;

/**
 * MessageViewHolder's setUpHolder hides link_preview_layout, so the preview appears only when a
 * URL is found below.
 */
public class LinkPreviewViewHolder extends MessageViewHolder {
    private final LinearLayout linkPreviewLayout;
    private final TextView titleView;
    private final TextView urlView;

    public LinkPreviewViewHolder(Context context, List<Message> messageList, Contact contact, Channel channel, ContextMenuClickListener listener, View itemView, LannoDexStoragePermissionListener storagePermissionListener, KBMCustomizationSettings kbmCustomizationSettings) {
        super(context, messageList, contact, channel, listener, itemView, storagePermissionListener, kbmCustomizationSettings);
        linkPreviewLayout = itemView.findViewById(R.id.link_preview_layout);
        titleView = itemView.findViewById(R.id.link_preview_title);
        urlView = itemView.findViewById(R.id.link_preview_url);
    }

    @Override
    public void setUpHolder() {
        // super runs first because it resets the layout to hidden.
        super.setUpHolder();
        String text = message.getMessage();
        Matcher matcher = Patterns.WEB_URL.matcher(text != null ? text : "");
        if (!matcher.find()) {
            // With no URL the row stays a plain text bubble.
            return;
        }
        String url = matcher.group();
        Uri uri = Uri.parse(url.contains("://") ? url : "http://" + url);
        titleView.setText(uri.getHost() != null ? uri.getHost() : url);
        // The URL line shows the match exactly as it appeared in the text, without the added
        // scheme.
        urlView.setText(url);
        linkPreviewLayout.setVisibility(View.VISIBLE);
        linkPreviewLayout.setOnClickListener(v -> openLink(url));
    }

    private void openLink(String url) {
        // YouTube is tried first, and Vimeo is parsed only when no YouTube id is found. A URL that
        // both parsers would accept therefore opens in the YouTube player.
        String youtubeId = VideoUtils.getYoutubeVideoIdFromUrl(url);
        String vimeoId = youtubeId == null ? VideoUtils.getVimeoVideoIdFromUrl(url) : null;
        if (youtubeId != null) {
            // These intents carry no FLAG_ACTIVITY_NEW_TASK, unlike the path through openUrl, so
            // they depend on activityContext being an Activity.
            activityContext.startActivity(new Intent(activityContext, LannoDexFullScreenYoutubePlayerActivity.class)
                    .putExtra(LannoDexFullScreenYoutubePlayerActivity.YOUTUBE_VIDEO_ID_EXTRA, youtubeId));
        } else if (vimeoId != null) {
            activityContext.startActivity(new Intent(activityContext, LannoDexFullScreenVimeoPlayerActivity.class)
                    .putExtra(LannoDexFullScreenVimeoPlayerActivity.VIMEO_VIDEO_ID_EXTRA, vimeoId));
        } else {
            KBMLinkPreview.OpenLinkTask.openUrl(activityContext, url);
        }
    }
}
