/*
 * Row holder for a chat bubble (kbm_sent_message_list_view / kbm_received_message_list_view) and
 * base of the attachment, audio, location and link holders. It looks up the bubble's views, whose
 * fields DetailedConversationAdapterV2 fills (grouping, time, status, avatar, rich message, text).
 * setUpHolder binds what the adapter does not: it hides every kind-specific part of the shared
 * layout (subclasses show their own after calling super), shows the attachment's file name, takes
 * the widget's brand colour for sent bubbles, and offers copying a bubble's text in its context
 * menu when a ContextMenuClickListener is set.
 */
package com.lannodex.core.ui.uikit.messagelist;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.lannodex.commons.people.channel.Channel;
import com.lannodex.commons.people.contact.Contact;
import com.lannodex.core.api.conversation.Message;
import com.lannodex.core.ui.KBMCustomizationSettings;
import com.lannodex.core.ui.R;
import com.lannodex.core.ui.attachmentview.KBMAttachmentUtils;
import com.lannodex.core.widget.WidgetLocalRepository;
import com.lannodex.core.ui.uilistener.ContextMenuClickListener;
import com.lannodex.core.ui.uilistener.LannoDexStoragePermissionListener;

import java.io.File;
import java.util.List;

/**
 * The adapter rebinds one holder to many messages. setMessage must come before setUpHolder,
 * because setUpHolder and its subclasses read message throughout.
 */
public class MessageViewHolder extends GenericViewHolder {
    /**
     * This is the id of the only item this context menu adds, and it reaches the listener on the
     * MenuItem.
     */
    public static final int MENU_COPY = 0;

    public final Context activityContext;
    /**
     * The field is public and non-final, and subclasses use it to ask for storage access before
     * downloading.
     */
    public LannoDexStoragePermissionListener storagePermissionListener;
    /**
     * This is null until the first setMessage and is replaced on each bind.
     */
    public Message message;
    /**
     * "#RRGGBB" brand colour of the widget when a widget id is set, else null.
     */
    public String sentMessageBubbleColorHex;

    public final LinearLayout timeContainer;
    public final LinearLayout nameTextLayout;
    public final TextView nameTextView;
    public final ImageView contactImage;
    public final LinearLayout messageTextLayout;
    public final TextView messageTextView;
    public final LinearLayout richMessageLayout;
    public final LinearLayout spinnerRoot;
    public final TextView createdAtTime;
    public final ImageView deliveryStatus;
    public final LinearLayout container;
    public final RelativeLayout citationsRoot;
    public final ListView citationsList;
    public final ImageView downloadMediaIcon;
    public final TextView attachedFileName;
    /**
     * These are the views that only one holder kind shows. setUpHolder hides all of them on each
     * bind, so a recycled row never keeps the previous kind's layout. An entry is null when the
     * inflated layout lacks that id.
     */
    private final View[] kindSpecificViews;
    /**
     * When this is null, no context menu is registered at all.
     */
    private final ContextMenuClickListener contextMenuClickListener;

    public MessageViewHolder(Context activityContext, List<Message> messageList, Contact contact, Channel channel,
                             ContextMenuClickListener contextMenuClickListener, View itemView,
                             LannoDexStoragePermissionListener storagePermissionListener,
                             KBMCustomizationSettings kbmCustomizationSettings) {
        super(itemView);
        this.activityContext = activityContext;
        this.contextMenuClickListener = contextMenuClickListener;
        this.storagePermissionListener = storagePermissionListener;
        timeContainer = itemView.findViewById(R.id.time_container);
        nameTextLayout = itemView.findViewById(R.id.name_text_layout);
        nameTextView = itemView.findViewById(R.id.name_text_view);
        contactImage = itemView.findViewById(R.id.contact_image);
        messageTextLayout = itemView.findViewById(R.id.message_text_layout);
        messageTextView = itemView.findViewById(R.id.message_text_view);
        richMessageLayout = itemView.findViewById(R.id.rich_message_layout);
        spinnerRoot = itemView.findViewById(R.id.rich_message_spinner_root);
        createdAtTime = itemView.findViewById(R.id.created_at_time);
        deliveryStatus = itemView.findViewById(R.id.delivery_status);
        container = itemView.findViewById(R.id.message_container);
        citationsRoot = itemView.findViewById(R.id.citations_root);
        citationsList = itemView.findViewById(R.id.citations_list);
        downloadMediaIcon = itemView.findViewById(R.id.download_media_icon);
        attachedFileName = itemView.findViewById(R.id.attached_file_name);
        // downloadMediaIcon is included so a row recycled from a downloadable attachment loses its
        // icon.
        kindSpecificViews = new View[]{itemView.findViewById(R.id.audio_layout), itemView.findViewById(R.id.attachment_preview_layout),
                itemView.findViewById(R.id.chat_location), itemView.findViewById(R.id.attachment_document_layout),
                itemView.findViewById(R.id.link_preview_layout), downloadMediaIcon};
        // The menu is registered once per holder, not once per bind. It reads the message field
        // when it opens, so it always follows the currently bound message.
        if (contextMenuClickListener != null) {
            container.setOnCreateContextMenuListener(this::onCreateContextMenu);
        }
    }

    @Override
    public void setMessage(Message message) {
        // This only stores the message; all view work waits for setUpHolder.
        this.message = message;
    }

    @Override
    public void setUpHolder() {
        for (View view : kindSpecificViews) {
            // The null check lets layouts that lack some of these ids share this code.
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
        // Null or empty text hides the text view, for example an attachment sent with no caption.
        messageTextView.setVisibility(TextUtils.isEmpty(message.getMessage()) ? View.GONE : View.VISIBLE);
        bindAttachedFileName();

        // The brand colour is read again from WidgetLocalRepository on every bind, and the field
        // is reset to null first, so a value left from a previous bind is not kept.
        WidgetLocalRepository widgetRepository = WidgetLocalRepository.getInstance(activityContext);
        sentMessageBubbleColorHex = null;
        if (!TextUtils.isEmpty(widgetRepository.getWidgetId()) && !TextUtils.isEmpty(widgetRepository.getBrandColor())) {
            try {
                // parseColor throws IllegalArgumentException for text it cannot read, so the hex
                // field is set only after parsing succeeds. For example, "#1E88E5" sets both the
                // field and the tint.
                int brandColor = Color.parseColor(widgetRepository.getBrandColor());
                sentMessageBubbleColorHex = widgetRepository.getBrandColor();
                // Only sent bubbles that have a background drawable get the tint, so received
                // bubbles keep the theme colour.
                if (message.isTypeOutbox() && container.getBackground() != null) {
                    ViewCompat.setBackgroundTintList(container, ColorStateList.valueOf(brandColor));
                }
            } catch (IllegalArgumentException ignored) {
                // Not a colour: the theme's bubble colour stays.
            }
        }
    }

    /**
     * Audio attachments show no name. The name in file metas wins over the local path, and the
     * path's last segment is used otherwise: "/sdcard/Download/report.pdf" gives "report.pdf".
     */
    private void bindAttachedFileName() {
        String fileName = null;
        if (message.hasAttachment() && !message.isTypeAudio()) {
            if (message.getFileMetas() != null) {
                fileName = message.getFileMetas().getName();
            } else if (message.getFilePaths() != null && !message.getFilePaths().isEmpty()) {
                fileName = new File(message.getFilePaths().get(0)).getName();
            }
        }
        // When fileName is null the text is cleared and the view hidden, so a row without an
        // attachment never shows a name left from an earlier bind.
        attachedFileName.setText(fileName);
        attachedFileName.setVisibility(TextUtils.isEmpty(fileName) ? View.GONE : View.VISIBLE);
        // The colour is chosen per message by KBMAttachmentUtils.
        attachedFileName.setTextColor(KBMAttachmentUtils.getColorForUiElements(activityContext, message));
    }

    /**
     * This runs each time the menu opens. A row not yet bound adds nothing, and a bubble with no
     * text gets no copy entry, so the menu can be empty.
     */
    private void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        if (message == null) {
            return;
        }
        if (!TextUtils.isEmpty(message.getMessage())) {
            menu.add(0, MENU_COPY, 0, R.string.com_kbm_copy).setOnMenuItemClickListener(this::onMenuItemClick);
        }
    }

    private boolean onMenuItemClick(MenuItem item) {
        // The position is read at click time and can be RecyclerView.NO_POSITION (-1) if the row
        // has left the adapter. Returning true marks the click as consumed.
        contextMenuClickListener.onItemClick(getBindingAdapterPosition(), item);
        return true;
    }
}
