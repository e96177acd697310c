/*
 * Renders a conversation's messages in a RecyclerView. getItemViewType maps each Message to an
 * integer code, onCreateViewHolder inflates a sent or received layout and holder for that code,
 * and onBindViewHolder fills it in. Bubble binding groups consecutive visible messages from the
 * same side, author and day: only the first shows the author name, and only the last shows time,
 * status icon and avatar. Answered quick replies and cards are collapsed. messageList is handed to
 * every holder at creation and swapped by the filter, which keeps the unfiltered list in
 * originalList. The add, remove and date helpers expect the caller to have already changed the
 * list.
 */
package com.lannodex.core.ui.conversation.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.WebView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lannodex.commons.LannoDexService;
import com.lannodex.commons.commons.core.utils.DateUtils;
import com.lannodex.commons.commons.core.utils.SimpleCache;
import com.lannodex.commons.commons.core.utils.Utils;
import com.lannodex.commons.commons.image.ImageCache;
import com.lannodex.commons.commons.image.ImageLoader;
import com.lannodex.commons.commons.image.ImageUtils;
import com.lannodex.commons.emoticon.EmojiconHandler;
import com.lannodex.commons.json.GsonUtils;
import com.lannodex.commons.people.channel.Channel;
import com.lannodex.commons.people.contact.Contact;
import com.lannodex.core.api.attachment.FileClientService;
import com.lannodex.core.api.conversation.CitationsObject;
import com.lannodex.core.api.conversation.Message;
import com.lannodex.core.api.notification.VideoCallNotificationHelper;
import com.lannodex.core.contact.AppContactService;
import com.lannodex.core.contact.BaseContactService;
import com.lannodex.core.ui.DimensionsUtils;
import com.lannodex.core.ui.KBMAccessibilityUtils;
import com.lannodex.core.ui.KBMCustomizationSettings;
import com.lannodex.core.ui.R;
import com.lannodex.core.ui.conversation.activity.KBMSendMessageInterface;
import com.lannodex.core.ui.conversation.richmessaging.KBMRichMessage;
import com.lannodex.core.ui.conversation.richmessaging.callbacks.KBMRichMessageListener;
import com.lannodex.core.ui.conversation.richmessaging.models.KBMRichMessageModel;
import com.lannodex.core.ui.uikit.message.TextContentUI;
import com.lannodex.core.ui.uikit.messagelist.AttachmentDocumentViewHolder;
import com.lannodex.core.ui.uikit.messagelist.AudioViewHolder;
import com.lannodex.core.ui.uikit.messagelist.ImageOrVideoViewHolder;
import com.lannodex.core.ui.uikit.messagelist.LinkPreviewViewHolder;
import com.lannodex.core.ui.uikit.messagelist.LocationViewHolder;
import com.lannodex.core.ui.uikit.messagelist.MessageViewHolder;
import com.lannodex.core.ui.uilistener.LannoDexStoragePermissionListener;
import com.lannodex.core.ui.uilistener.ContextMenuClickListener;
import com.lannodex.core.widget.WidgetLocalRepository;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.color.MaterialColors;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class DetailedConversationAdapterV2 extends RecyclerView.Adapter  implements Filterable {

    /**
     * Public and static, so this String-keyed WebView cache is shared by every adapter instance
     * and reachable from other classes.
     */
    public static final SimpleCache<String, WebView> conversationListWebViewCache = new SimpleCache<>();

    private static final String TAG = "DetailedConversation";
    /**
     * Holds the context returned by LannoDexService.getContext, used for resources, strings,
     * colours and the widget repository. activityContext keeps the caller's context for inflation,
     * theme attributes and Glide.
     */
    private final Context context;
    private final Context activityContext;
    private final FileClientService fileClientService;
    private final ImageLoader imageThumbnailLoader;
    /**
     * True whenever a contact or a channel was passed to the constructor.
     */
    private final boolean individual;
    private final Channel channel;
    private final Class<?> messageIntentClass;
    /**
     * Public loaders, so code outside this class can reuse the same configured loaders and caches.
     */
    public ImageLoader loadImage;
    public ImageLoader contactImageLoader;
    /**
     * Written by the filter on every non-null constraint and passed to TextContentUI on each
     * bubble bind, so the current query is applied to message text.
     */
    public String searchString;
    private BaseContactService contactService;
    /**
     * The list that positions index into. The same reference is given to each MessageViewHolder
     * when it is created, and getFilter's publishResults replaces it.
     */
    private List<Message> messageList;
    private Contact contact;
    /**
     * Stays null until the first filter run, which copies the current messageList reference here,
     * so later queries always search the full list rather than a previous result.
     */
    private List<Message> originalList;
    /**
     * Read on every date, call and bubble bind for date and time templates and the markdown flag,
     * and handed to holders at creation, so it must be set before the list is shown.
     */
    private KBMCustomizationSettings kbmCustomizationSettings;
    private ImageCache imageCache;
    private KBMSendMessageInterface sendMessageInterfaceCallBack;
    private String geoApiKey;
    private KBMRichMessageListener listener;
    private ContextMenuClickListener contextMenuClickListener;
    private LannoDexStoragePermissionListener storagePermissionListener;
    /**
     * Only the accessibility delegate in UnreadDividerViewHolder changes this. It is true while the
     * unread-messages divider holds screen-reader focus.
     */
    private boolean isUnreadTemplateA11yFocussed;
    private final EmojiconHandler emojiconHandler;

    /**
     * Holders receive this object in onCreateViewHolder, so it must be set before the first holder
     * is created. If it is null at bind time, the date, call and bubble branches throw, and the
     * catch at the end of onBindViewHolder swallows the error.
     */
    public void setKbmCustomizationSettings(KBMCustomizationSettings kbmCustomizationSettings) {
        this.kbmCustomizationSettings = kbmCustomizationSettings;
    }

    /**
     * The listener is copied into each holder's constructor, so only holders created after this
     * call receive it.
     */
    public void setContextMenuClickListener(ContextMenuClickListener contextMenuClickListener) {
        this.contextMenuClickListener = contextMenuClickListener;
    }

    /**
     * Only passed to ImageOrVideoViewHolder at creation (codes 110 and 111), so it must be set
     * before those rows are created.
     */
    public void setSendMessageInterfaceCallBack(KBMSendMessageInterface sendMessageInterfaceCallBack) {
        this.sendMessageInterfaceCallBack = sendMessageInterfaceCallBack;
    }

    /**
     * Read on every rich-message bind and passed to KBMRichMessage, so a later change takes effect
     * on the next bind.
     */
    public void setRichMessageCallbackListener(KBMRichMessageListener listener) {
        this.listener = listener;
    }

    /**
     * Passed to every message holder's constructor, so it must be set before holders are created.
     */
    public void setStoragePermissionListener(LannoDexStoragePermissionListener storagePermissionListener) {
        this.storagePermissionListener = storagePermissionListener;
    }

    /**
     * Lets callers check whether a screen reader is currently focused on the unread divider row
     * before moving focus elsewhere.
     */
    public boolean isUnreadTemplateA11yFocussed() {
        return isUnreadTemplateA11yFocussed;
    }

    /**
     * Channel conversation: delegates with a null contact.
     */
    public DetailedConversationAdapterV2(Context context, List<Message> messageList, Channel channel, Class messageIntentClass,EmojiconHandler emojiconHandler) {
        this(context, messageList, null, channel, messageIntentClass,emojiconHandler);
    }

    /**
     * One-to-one conversation: delegates with a null channel.
     */
    public DetailedConversationAdapterV2(Context context, List<Message> messageList, Contact contact, Class messageIntentClass,EmojiconHandler emojiconHandler) {
        this(context, messageList, contact, null, messageIntentClass,emojiconHandler);
    }

    /**
     * The passed context must be a FragmentActivity, because it is cast to Activity for the screen
     * size and to FragmentActivity for the image caches. Each of the three ImageLoaders overrides
     * processBitmap for its kind of key. Contacts are downloaded through contactService, strings
     * are loaded as message image paths through fileClientService, and Messages give a remote
     * video thumbnail at the width and height of getImageLayoutParam(false).
     */
    public DetailedConversationAdapterV2(Context context, List<Message> messageList, Contact contact, Channel channel, Class messageIntentClass,EmojiconHandler emojiconHandler) {
        this.messageIntentClass = messageIntentClass;
        this.context = LannoDexService.getContext(context);
        this.activityContext = context;
        this.contact = contact;
        this.channel = channel;
        this.emojiconHandler = emojiconHandler;
        individual = contact != null || channel != null;

        fileClientService = new FileClientService(context);
        contactService = new AppContactService(context);
        this.messageList = messageList;
        // Sizes the loader by the largest screen dimension, so decoded bitmaps are capped at what
        // the screen could show.
        contactImageLoader = new ImageLoader(context, ImageUtils.getLargestScreenDimension((Activity) context)) {
            @Override
            protected Bitmap processBitmap(Object data) {
                // The key passed to loadImage must be a Contact; loadContactImage is the caller in
                // this class.
                return contactService.downloadContactImage(context, (Contact) data);
            }
        };
        // The placeholder shows while an avatar is still downloading. Fade-in is off so recycled
        // rows don't flash.
        contactImageLoader.setLoadingImageResourceId(R.drawable.kbm_ic_contact_picture_180_holo_light);
        contactImageLoader.setImageFadeIn(false);

        loadImage = new ImageLoader(context, ImageUtils.getLargestScreenDimension((Activity) context)) {
            @Override
            protected Bitmap processBitmap(Object data) {
                return fileClientService.loadMessageImage(context, (String) data);
            }
        };

        loadImage.setImageFadeIn(false);

        imageThumbnailLoader = new ImageLoader(context, ImageUtils.getLargestScreenDimension((Activity) context)) {
            @Override
            protected Bitmap processBitmap(Object data) {
                // Calls getImageLayoutParam twice, which reads the display metrics twice; the
                // inbox sizing (false) sets the thumbnail dimensions.
                return fileClientService.getOrDownloadThumbnailImageForRemoteVideo(context,(Message) data, getImageLayoutParam(false).width, getImageLayoutParam(false).height);
            }
        };
        if (context != null) {
            // The shared ImageCache instance is kept for ImageOrVideoViewHolder. Each loader then
            // gets a cache through the same fragment manager, with the same 0.1f argument.
            imageCache = ImageCache.getInstance(((FragmentActivity) context).getSupportFragmentManager(), 0.1f);
            contactImageLoader.addImageCache(((FragmentActivity) context).getSupportFragmentManager(), 0.1f);
            loadImage.addImageCache(((FragmentActivity) context).getSupportFragmentManager(), 0.1f);
            imageThumbnailLoader.addImageCache(((FragmentActivity) context).getSupportFragmentManager(), 0.1f);
        }
        imageThumbnailLoader.setImageFadeIn(false);
    }

    /**
     * Shows the citation block and fills it from CitationsObject. It builds one content
     * description for the whole block: the optional header followed by ": ", then each item's link
     * text followed by ". ". For example, header "Sources" with items "A" and "B" gives "Sources:
     * A. B. ". The header and the items are made non-focusable, so a screen reader reads the root
     * as a single element.
     */
    public static void setCitationsAdapter(final Context context, CitationsObject citations, RelativeLayout citationsRoot, ListView citationsList) {
        citationsRoot.setVisibility(View.VISIBLE);
        KBMCitationsAdapter adapter = new KBMCitationsAdapter(context, citations.getCitations());
        StringBuilder contentDescription = new StringBuilder();
        TextView header = citationsRoot.findViewById(R.id.citation_list_header);
        if (citations.getHeader() != null) {
            header.setVisibility(View.VISIBLE);
            header.setFocusable(false);
            header.setFocusableInTouchMode(false);
            String a11yText = citations.getHeader();
            header.setText(a11yText);
            contentDescription.append(a11yText).append(": ");
        } else {
            header.setVisibility(View.GONE);
        }
        citationsList.setAdapter(adapter);
        citationsList.setItemsCanFocus(false);
        // Must run after setAdapter, because the height calculation reads the adapter that was
        // just set.
        setListViewHeightBasedOnItems(citationsList);
        for (int i = 0; i < adapter.getCount(); i++) {
            contentDescription.append(adapter.getItem(i).getLinkText()).append(". ");
        }
        citationsRoot.setContentDescription(contentDescription.toString());
    }

    /**
     * Gives a ListView nested inside a RecyclerView row a fixed height that fits every item. The
     * work is posted, so it runs once the list has been laid out and getWidth() returns the real
     * width for the EXACTLY measure spec. Height is the sum of measured item heights, plus the
     * divider height times the item count, plus top and bottom padding. For example, three 40px
     * items, 2px dividers and 8px padding on each side give 120 + 6 + 16 = 142px. Any other
     * adapter type is left alone.
     */
    private static void setListViewHeightBasedOnItems(final ListView listView) {
        final ListAdapter adapter = listView.getAdapter();

        if (adapter != null && adapter instanceof KBMCitationsAdapter) {
            Runnable action = () -> {
                int totalHeight = 0;
                KBMCitationsAdapter listAdapter = (KBMCitationsAdapter) adapter;
                for (int i = 0; i < listAdapter.getCount(); i++) {
                    // Builds a throwaway view for each item, with no convertView, only to measure
                    // it. These views are never attached.
                    View listItem = listAdapter.getView(i, null, listView);
                    listItem.measure(View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
                    totalHeight += listItem.getMeasuredHeight();
                }
                int paddingTop = listView.getPaddingTop();
                int paddingBottom = listView.getPaddingBottom();
                final ViewGroup.LayoutParams params = listView.getLayoutParams();
                params.height = (totalHeight + (listView.getDividerHeight() * (listAdapter.getCount())) + paddingTop + paddingBottom);
                listView.setLayoutParams(params);
                listView.requestLayout();
            };

            listView.post(action);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        MessageViewHolder messageViewHolder;
        LayoutInflater layoutInflater = (LayoutInflater) activityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(layoutInflater == null){
            return null;
        }else if (i == 0) {
            // Code 0 is a sent text bubble. Bubble holders get the shared messageList and all
            // listeners now, so values set later do not reach them.
            View sendView = layoutInflater.inflate(R.layout.kbm_sent_message_list_view, viewGroup, false);
            messageViewHolder = new MessageViewHolder(activityContext,messageList,contact,channel,contextMenuClickListener,sendView,storagePermissionListener,kbmCustomizationSettings);
        } else if (i == 2) {
            View dateView = layoutInflater.inflate(R.layout.kbm_date_layout, viewGroup, false);
            // Date, custom, channel custom, call and unread rows return their own holders at once
            // and never reach the MessageViewHolder return at the end.
            return new DateViewHolder(dateView);
        } else if (i == 3) {
            View customMessageView = layoutInflater.inflate(R.layout.kbm_custom_message_layout, viewGroup, false);
            return new CustomMessageViewHolder(customMessageView);
        } else if (i == 4) {
            View channelMessageView = layoutInflater.inflate(R.layout.kbm_channel_custom_message_layout, viewGroup, false);
            return new ChannelMessageViewHolder(channelMessageView);
        }else if (i == 5) {
            View callView = layoutInflater.inflate(R.layout.kbm_call_layout, viewGroup, false);
            return new CallViewHolder(callView);
        }else if(i == 6){
            View unreadDividerView = layoutInflater.inflate(R.layout.kbm_unread_message_layout, viewGroup, false);
            return new UnreadDividerViewHolder(unreadDividerView);
        } else if (i == 60) {  //outbox audio
            View audioView = layoutInflater.inflate(R.layout.kbm_sent_message_list_view, viewGroup, false);
            messageViewHolder = new AudioViewHolder(activityContext,messageList,contact,channel,contextMenuClickListener,audioView,storagePermissionListener,kbmCustomizationSettings);
        } else if (i == 61) {  //inbox audio
            View audioView = layoutInflater.inflate(R.layout.kbm_received_message_list_view, viewGroup, false);
            messageViewHolder = new AudioViewHolder(activityContext,messageList,contact,channel,contextMenuClickListener,audioView,storagePermissionListener,kbmCustomizationSettings);
        } else if (i == 70) { //outbox attachment
            View attachmentView = layoutInflater.inflate(R.layout.kbm_sent_message_list_view, viewGroup, false);
            messageViewHolder = new AttachmentDocumentViewHolder(activityContext,messageList,contact,channel,contextMenuClickListener,attachmentView,storagePermissionListener,kbmCustomizationSettings);
        } else if (i == 71) { //inbox attachment
            View attachmentView = layoutInflater.inflate(R.layout.kbm_received_message_list_view, viewGroup, false);
            messageViewHolder = new AttachmentDocumentViewHolder(activityContext, messageList, contact, channel, contextMenuClickListener, attachmentView, storagePermissionListener, kbmCustomizationSettings);
        } else if(i == 80){
            View systemMessageView = layoutInflater.inflate(R.layout.kbm_system_message_layout, viewGroup, false);
            // System messages use their own layout and a static holder with no listeners.
            return new SystemMessageViewHolder(systemMessageView);
        } else if (i == 110) {
            View imageView = layoutInflater.inflate(R.layout.kbm_sent_message_list_view, viewGroup, false);
            // Only image and video holders receive imageCache and the send-message callback.
            messageViewHolder = new ImageOrVideoViewHolder(activityContext, messageList,contact,channel,contextMenuClickListener,imageView, imageCache,sendMessageInterfaceCallBack,storagePermissionListener,kbmCustomizationSettings);
        } else if (i == 111) {
            View imageView = layoutInflater.inflate(R.layout.kbm_received_message_list_view, viewGroup, false);
            messageViewHolder = new ImageOrVideoViewHolder(activityContext, messageList,contact,channel,contextMenuClickListener,imageView, imageCache,sendMessageInterfaceCallBack,storagePermissionListener,kbmCustomizationSettings);
        } else if (i == 120) { /* outbox Link preview */
            View linkPreviewView = layoutInflater.inflate(R.layout.kbm_sent_message_list_view, viewGroup, false);
            return new LinkPreviewViewHolder(activityContext,messageList,contact,channel,contextMenuClickListener,linkPreviewView,storagePermissionListener,kbmCustomizationSettings);

        } else if (i == 121) {  /* inbox Link Preview */
            View linkPreviewView = layoutInflater.inflate(R.layout.kbm_received_message_list_view, viewGroup, false);
            return new LinkPreviewViewHolder(activityContext,messageList,contact,channel,contextMenuClickListener,linkPreviewView,storagePermissionListener,kbmCustomizationSettings);
        } else if (i == 130) {  /* for location type outBox */
            View locationView = layoutInflater.inflate(R.layout.kbm_sent_message_list_view, viewGroup, false);
            return new LocationViewHolder(activityContext,messageList,contact,channel,contextMenuClickListener,locationView,storagePermissionListener,kbmCustomizationSettings);
        } else if (i == 131) {  /* for location type inBox */
            View locationView = layoutInflater.inflate(R.layout.kbm_received_message_list_view, viewGroup, false);
            return new LocationViewHolder(activityContext,messageList,contact,channel,contextMenuClickListener,locationView,storagePermissionListener,kbmCustomizationSettings);
        }else {
            View receiveView = layoutInflater.inflate(R.layout.kbm_received_message_list_view, viewGroup, false);
            messageViewHolder = new MessageViewHolder(activityContext,messageList,contact,channel,contextMenuClickListener,receiveView,storagePermissionListener,kbmCustomizationSettings);
        }
        return messageViewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {

        int viewType = getItemViewType(i);
        Message message = getItem(i);
        try {
            if (viewType == 2) {
                if (message == null) {
                    return;
                }
                DateViewHolder dateHolder = (DateViewHolder) holder;
                // Both formats come from the customization settings. dateTemplate formats dateView
                // and dayTemplate formats dayTextView in the else branch below.
                SimpleDateFormat dateTemplate = new SimpleDateFormat(kbmCustomizationSettings.getDateFormatCustomization().getDateTemplate());
                SimpleDateFormat dayTemplate = new SimpleDateFormat(kbmCustomizationSettings.getDateFormatCustomization().getDayTemplate());
                Date date = new Date(message.getCreatedAtTime());
                dateHolder.dateView.setTextColor(MaterialColors.getColor(activityContext, R.attr.conversationDateTextColor, ContextCompat.getColor(activityContext,R.color.conversationDateTextColor)));
                dateHolder.dayTextView.setTextColor(MaterialColors.getColor(activityContext, R.attr.conversationDayTextColor, ContextCompat.getColor(activityContext,R.color.conversationDayTextColor)));
                // Today and yesterday show only the localized word in dayTextView and hide
                // dateView. Older dates show both views with formatted text.
                if (DateUtils.isSameDay(message.getCreatedAtTime()) || DateUtils.isYesterday(message.getCreatedAtTime())) {
                    dateHolder.dayTextView.setVisibility(View.VISIBLE);
                    dateHolder.dateView.setVisibility(View.GONE);
                    int todayYestId = DateUtils.isSameDay(message.getCreatedAtTime()) ? R.string.com_kbm_today : R.string.com_kbm_YESTERDAY;
                    dateHolder.dayTextView.setText(todayYestId);
                } else{
                    dateHolder.dayTextView.setVisibility(View.VISIBLE);
                    dateHolder.dateView.setVisibility(View.VISIBLE);

                    dateHolder.dayTextView.setText(dayTemplate.format(date));
                    dateHolder.dateView.setText(dateTemplate.format(date));
                }

                // Marks the date row as a heading, so screen readers can jump between days.
                KBMAccessibilityUtils.setAccessibilityHeading(dateHolder.itemView);

            } else if (viewType == 3) {
                if (message == null) {
                    return;
                }
                CustomMessageViewHolder customMessageHolder = (CustomMessageViewHolder) holder;
                customMessageHolder.customContentTextView.setText(message.getMessage());
                customMessageHolder.customContentTextView.setVisibility(View.VISIBLE);
            } else if (viewType == 4) {
                if (message == null) {
                    return;
                }
                ChannelMessageViewHolder channelMessageHolder = (ChannelMessageViewHolder) holder;
                // The channel message background must be a GradientDrawable shape, or this cast
                // throws. The fill is set to the themed colour, with a 3px stroke in the themed
                // border colour.
                GradientDrawable messageDrawable = (GradientDrawable) channelMessageHolder.channelMessageTextView.getBackground();
                messageDrawable.setColor(MaterialColors.getColor(activityContext, R.attr.channelCustomMessageBgColor, ContextCompat.getColor(activityContext,R.color.channelCustomMessageBgColor)));
                messageDrawable.setStroke(3, MaterialColors.getColor(activityContext, R.attr.channelCustomMessageBorderColor, ContextCompat.getColor(activityContext,R.color.channelCustomMessageBorderColor)));

                channelMessageHolder.channelMessageTextView.setTextColor(MaterialColors.getColor(activityContext, R.attr.channelCustomMessageTextColor,ContextCompat.getColor(activityContext,R.color.channelCustomMessageTextColor)));
                channelMessageHolder.channelMessageTextView.setText(message.getMessage());
            } else if (viewType == 5) {
                // Call rows: the time uses the time template, and the status text comes from
                // metadata through VideoCallNotificationHelper.
                final CallViewHolder callHolder = (CallViewHolder) holder;
                if (message == null) {
                    return;
                }
                callHolder.timeTextView.setText(DateUtils.getFormattedDate(message.getCreatedAtTime(), kbmCustomizationSettings.getDateFormatCustomization().getTimeTemplate()));
                if(message.getMetadata() != null) {
                    callHolder.statusTextView.setText(VideoCallNotificationHelper.getStatus(message.getMetadata()));
                }

                if (VideoCallNotificationHelper.isMissedCall(message)) {
                    callHolder.imageView.setImageResource(R.drawable.kbm_ic_communication_call_missed);
                } else if (VideoCallNotificationHelper.isAudioCall(message)) {
                    // Other audio calls get the phone icon and all other calls the video camera icon.
                    callHolder.imageView.setImageResource(R.drawable.kbm_ic_action_call);
                } else {
                    callHolder.imageView.setImageResource(R.drawable.kbm_ic_videocam_white_24px);
                }
                // The duration is shown only when MSG_TYPE is CALL_END and CALL_DURATION is
                // non-empty. That value is parsed as a long and formatted by
                // Utils.getTimeDurationInFormat, and a non-numeric value throws into the outer
                // catch. Other message types hide the duration view.
                if(message.getMetadata() != null){
                    if(message.getMetadata().get("MSG_TYPE").equals("CALL_END")){
                        String callDuration = message.getMetadata().get("CALL_DURATION");
                        if (!TextUtils.isEmpty(callDuration)) {
                            callHolder.durationTextView.setVisibility(View.VISIBLE);
                            callDuration = Utils.getTimeDurationInFormat(Long.parseLong(callDuration));
                            callHolder.durationTextView.setText(callDuration);
                        }
                    }else{
                        callHolder.durationTextView.setVisibility(View.GONE);
                    }
                }
            } else if (viewType == 6) {
                if (message == null) {
                    return;
                }
                UnreadDividerViewHolder unreadDividerHolder = (UnreadDividerViewHolder) holder;
                // The unread divider's text is taken from the placeholder message itself, and the
                // row is announced as a heading.
                unreadDividerHolder.unreadTextView.setText(message.getMessage());
                KBMAccessibilityUtils.setAccessibilityHeading(unreadDividerHolder.itemView);

            } else if (viewType == 80) {
                if (message == null) {
                    return;
                }
                SystemMessageViewHolder systemMessageHolder = (SystemMessageViewHolder) holder;
                // Reads the system message from the JSON stored under metadata key "payload". The
                // white text, notification background and visible info icon are set before the
                // switch, so a recycled holder that last showed a MESSAGE-type row is reset.
                SystemMessagePayloadObject systemMessagePayloadObject = (SystemMessagePayloadObject) GsonUtils.getObjectFromJson(message.getMetaDataValueForKey("payload"), SystemMessagePayloadObject.class);
                systemMessageHolder.systemMessageText.setText(systemMessagePayloadObject.getText());
                systemMessageHolder.systemMessageText.setTextColor(Utils.getColor(context, R.color.brand_messenger_white_color));
                systemMessageHolder.systemMessageRoot.setBackgroundResource(R.drawable.kbm_system_message_background);
                systemMessageHolder.infoIcon.setVisibility(View.VISIBLE);
                String a11yTextMsgType = "";
                switch (systemMessagePayloadObject.getType()) {
                    // Each notification type tints the shared background with an SRC_ATOP colour
                    // filter and adds a spoken type label in front of the text in the content
                    // description.
                    case NOTIFICATION_INFO:
                        a11yTextMsgType += Utils.getString(context, R.string.com_kbm_system_message_notification_info_a11y_text);
                        systemMessageHolder.systemMessageRoot.getBackground().setColorFilter(new PorterDuffColorFilter(Utils.getColor(context, R.color.kbm_system_message_notification_info), PorterDuff.Mode.SRC_ATOP));
                        break;
                    case NOTIFICATION_DANGER:
                        a11yTextMsgType += Utils.getString(context, R.string.com_kbm_system_message_notification_danger_a11y_text);
                        systemMessageHolder.systemMessageRoot.getBackground().setColorFilter(new PorterDuffColorFilter(Utils.getColor(context, R.color.kbm_system_message_notification_danger), PorterDuff.Mode.SRC_ATOP));
                        break;
                    case NOTIFICATION_WARNING:
                        a11yTextMsgType += Utils.getString(context, R.string.com_kbm_system_message_notification_warning_a11y_text);
                        systemMessageHolder.systemMessageRoot.getBackground().setColorFilter(new PorterDuffColorFilter(Utils.getColor(context, R.color.kbm_system_message_notification_warning), PorterDuff.Mode.SRC_ATOP));
                        break;
                    case NOTIFICATION_SUCCESS:
                        a11yTextMsgType += Utils.getString(context, R.string.com_kbm_system_message_notification_success_a11y_text);
                        systemMessageHolder.systemMessageRoot.getBackground().setColorFilter(new PorterDuffColorFilter(Utils.getColor(context, R.color.kbm_system_message_notification_success), PorterDuff.Mode.SRC_ATOP));
                        break;
                    case MESSAGE:
                        a11yTextMsgType += Utils.getString(context, R.string.com_kbm_system_message_notification_message_a11y_text);
                        // MESSAGE type drops the notification styling: the background comes from
                        // the conversation screen background theme attribute, the text colour
                        // changes and the info icon is hidden.
                        int systemMessageBg = KBMCustomizationSettings.getThemedAttributeReference(activityContext,R.attr.kbmUiConversationScreenBackground,R.color.white);
                        systemMessageHolder.systemMessageRoot.setBackgroundResource(systemMessageBg);
                        systemMessageHolder.systemMessageText.setTextColor(Utils.getColor(context, R.color.kbm_system_message_type_message_text_color));
                        systemMessageHolder.infoIcon.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
                // The content description is the type label (empty for types the switch doesn't
                // handle) followed by the payload text.
                systemMessageHolder.systemMessageRoot.setContentDescription(a11yTextMsgType + systemMessagePayloadObject.getText());
            } else {
                if (message == null) {
                    return;
                }
                // Every bubble code lands here, so the holder must be a MessageViewHolder.
                // setMessage then setUpHolder let the holder render its own content first, and the
                // adapter then adjusts grouping, margins, status and accessibility on top.
                MessageViewHolder myHolder = (MessageViewHolder) holder;
                myHolder.setMessage(message);
                myHolder.setUpHolder();

                Drawable statusIcon;
                Drawable sentIcon = ContextCompat.getDrawable(activityContext, R.drawable.kbm_ic_action_message_sent);
                Drawable deliveredIcon = ContextCompat.getDrawable(activityContext, R.drawable.kbm_ic_action_message_delivered);
                Drawable pendingIcon = ContextCompat.getDrawable(activityContext, R.drawable.kbm_ic_action_message_pending);
                Drawable readIcon = ContextCompat.getDrawable(activityContext, R.drawable.kbm_ic_action_message_read);
                boolean nextMessageExists = false;
                boolean previousMessageExists = false;
                // Scans outward from this row to find the nearest neighbours that are actually
                // visible, skipping rows isMessageHidden would collapse. A null entry stops the
                // scan. The backward loop never goes below index 1 before testing, so index 0 is
                // the floor. For example, with the current row at 4, a hidden quick reply at 3 and
                // a visible message at 2, the previous position becomes 2.
                int currentMessagePosition = myHolder.getBindingAdapterPosition();
                int previousMessagePosition = currentMessagePosition - 1;
                int nextMessagePosition = currentMessagePosition + 1;

                while (previousMessagePosition > 0) {
                    if (messageList.get(previousMessagePosition) != null) {
                        if (!isMessageHidden(messageList.get(previousMessagePosition), messageList)) {
                            break;
                        }
                    } else {
                        break;
                    }
                    --previousMessagePosition;

                }
                while (nextMessagePosition < messageList.size()) {
                    if (messageList.get(nextMessagePosition) != null) {
                        if (!isMessageHidden(messageList.get(nextMessagePosition), messageList)) {
                            break;
                        }
                    } else {
                        break;
                    }
                    ++nextMessagePosition;
                }

                // nextMessageExists is true when the nearest visible newer row can be grouped with
                // this one, and previousMessageExists does the same for the older side. Neither is
                // checked at the list edges.
                if (currentMessagePosition < messageList.size() - 1) {
                    nextMessageExists = messagesCanBeBunched(message, messageList.get(nextMessagePosition));
                }

                if (currentMessagePosition > 0) {
                    previousMessageExists = messagesCanBeBunched(message, messageList.get(previousMessagePosition));
                }

                // Within a group, only the last bubble keeps its time, so a run of messages shows
                // one timestamp at the bottom.
                if (nextMessageExists) {
                    myHolder.timeContainer.setVisibility(View.GONE);
                } else {
                    myHolder.timeContainer.setVisibility(View.VISIBLE);
                }

                // Only the first bubble of a group shows the author name, and only when the name
                // is non-empty.
                if (myHolder.nameTextLayout != null) {
                    if (!TextUtils.isEmpty(message.getAuthorName()) && !previousMessageExists) {
                        myHolder.nameTextLayout.setVisibility(View.VISIBLE);
                    } else {
                        myHolder.nameTextLayout.setVisibility(View.GONE);
                    }
                }

                // Only the last bubble of a group shows the avatar.
                if (myHolder.contactImage != null) {
                    if (nextMessageExists) {
                        myHolder.contactImage.setVisibility(View.GONE);
                    } else {
                        myHolder.contactImage.setVisibility(View.VISIBLE);
                    }
                }

                Resources resources = context.getResources();

                // The indent a received bubble needs when its avatar is hidden, so it lines up
                // with the group's last bubble that shows one. It is avatar width plus avatar
                // start and end margins plus the received-message margin. For example, 32 + 8 + 8
                // + 4 = 52px.
                int totalMessageMargin = resources.getDimensionPixelSize(R.dimen.kbm_avatar_width) +
                        resources.getDimensionPixelSize(R.dimen.kbm_avatar_start_margin) +
                        resources.getDimensionPixelSize(R.dimen.kbm_avatar_end_margin) +
                        resources.getDimensionPixelSize(R.dimen.kbm_received_msg_start_margin);

                if (myHolder.messageTextLayout != null && myHolder.messageTextLayout.getLayoutParams() != null) {
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) myHolder.messageTextLayout.getLayoutParams();

                    // Only inbox margins change. A hidden avatar indents the bubble by the full
                    // avatar column. A visible avatar already takes that space, so only the
                    // received-message margin is applied.
                    if (nextMessageExists) {
                        if (message.isTypeInbox()) layoutParams.setMarginStart(totalMessageMargin);
                    } else if (myHolder.contactImage != null && myHolder.contactImage.getVisibility() == View.VISIBLE && myHolder.contactImage.getLayoutParams() != null) {
                        if (message.isTypeInbox())
                            layoutParams.setMarginStart(resources.getDimensionPixelSize(R.dimen.kbm_received_msg_start_margin));
                    }
                    myHolder.messageTextLayout.setLayoutParams(layoutParams);
                }

                // The name row follows the same rule as the bubble, with the name's own start
                // margin added on the hidden-avatar side.
                if (myHolder.nameTextLayout != null && myHolder.nameTextLayout.getVisibility() == View.VISIBLE && myHolder.nameTextLayout.getLayoutParams() != null) {
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) myHolder.nameTextLayout.getLayoutParams();

                    if (nextMessageExists) {
                        if (message.isTypeInbox()) {
                            layoutParams.setMarginStart(totalMessageMargin + resources.getDimensionPixelSize(R.dimen.kbm_name_start_margin));
                        }
                    } else {
                        if (message.isTypeInbox()) {
                            layoutParams.setMarginStart(resources.getDimensionPixelSize(R.dimen.kbm_name_start_margin));
                        }
                    }
                    myHolder.nameTextLayout.setLayoutParams(layoutParams);
                }

                // The time row is re-indented only when it is shown, at the end of a received
                // group, where it sits past the avatar column plus the time margin.
                if (myHolder.timeContainer != null && myHolder.timeContainer.getLayoutParams() != null) {
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) myHolder.timeContainer.getLayoutParams();

                    if (!nextMessageExists && message.isTypeInbox()) {
                        layoutParams.setMarginStart(totalMessageMargin + resources.getDimensionPixelSize(R.dimen.kbm_time_start_margin));
                        myHolder.timeContainer.setLayoutParams(layoutParams);
                    }
                }
                // Received rich content is always indented past the avatar column, whether or not
                // the avatar shows.
                if (myHolder.richMessageLayout != null && myHolder.richMessageLayout.getLayoutParams() != null) {
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) myHolder.richMessageLayout.getLayoutParams();
                    if (message.isTypeInbox()) {
                        layoutParams.setMarginStart(totalMessageMargin + resources.getDimensionPixelSize(R.dimen.kbm_rich_message_start_margin));
                    }
                    myHolder.richMessageLayout.setLayoutParams(layoutParams);
                }

                // The contact looked up from the message's contact ids is used only for the avatar
                // of received messages.
                Contact receiverContact = null;
                String timeString, authorString = "", statusAndTimeString = "";
                if (!TextUtils.isEmpty(message.getContactIds())) {
                    receiverContact = contactService.getContactById(message.getContactIds());
                }
                // When the holder shows the name row, the name text is filled in and an empty name
                // hides the row again. Only inbox messages add the author to the spoken
                // description.
                if (myHolder.nameTextView != null && myHolder.nameTextView.getVisibility() == View.VISIBLE) {
                    String name = message.getAuthorName();
                    if (name != null && name.length() != 0) {
                        myHolder.nameTextView.setText(name);
                        if (message.isTypeInbox()) {
                            authorString = activityContext.getString(R.string.com_kbm_content_description_author_name, name);
                        }
                    } else {
                        myHolder.nameTextLayout.setVisibility(View.GONE);
                    }
                    myHolder.nameTextView.setTextColor(MaterialColors.getColor(activityContext, R.attr.kbmUiConversationAuthorNameColor, ContextCompat.getColor(activityContext, R.color.LannoDex_author_name)));

                }
                // Creation time is the default. The outbox status branches below may replace it
                // with the scheduled, read or delivered time.
                timeString = DateUtils.getFormattedDate(message.getCreatedAtTime(), kbmCustomizationSettings.getDateFormatCustomization().getTimeTemplate());
                WidgetLocalRepository widgetLocalRepository = WidgetLocalRepository.getInstance(context);
                boolean isOutbountReadReceiptsEnabled = widgetLocalRepository.isOutboundReadReceiptsEnabled();
                // Status icons appear only on outbox messages in a one-to-one chat or a non-OPEN
                // channel. An unsent message gets the pending icon, with its scheduled time if it
                // has one, or else its creation time. A sent message with a key shows read,
                // delivered or sent, each with its own time, unless a widget id is set with
                // outbound read receipts off. In that case only scheduled or sent is shown.
                // Everything else gets no icon.
                if (!message.isCall() && !message.isDummyEmptyMessage()) {
                    if (!message.isSentToServer() && message.isTypeOutbox() && (this.contact != null
                            || (channel != null && !Channel.GroupType.OPEN.getValue().equals(channel.getType())))) {
                        statusIcon = pendingIcon;
                        long pendingTime = message.getScheduledAt() != null ? message.getScheduledAt()
                                : message.getCreatedAtTime();
                        timeString = DateUtils.getFormattedDate(pendingTime,
                                kbmCustomizationSettings.getDateFormatCustomization().getTimeTemplate());
                        statusAndTimeString = message.getScheduledAt() != null ?
                                context.getString(R.string.com_kbm_content_description_scheduled, timeString) :
                                context.getString(R.string.com_kbm_content_description_pending, timeString);


                    } else if (message.getKeyString() != null && message.isTypeOutbox() && message.isSentToServer() && (this.contact != null
                            || (channel != null && !Channel.GroupType.OPEN.getValue().equals(channel.getType())))) {

                        // With no widget id, the full read/delivered/sent states always apply.
                        // With a widget id, they apply only when outbound read receipts are
                        // enabled.
                        if (TextUtils.isEmpty(widgetLocalRepository.getWidgetId()) || (!TextUtils.isEmpty(widgetLocalRepository.getWidgetId()) && isOutbountReadReceiptsEnabled)) {
                            if (message.isDeliveredAndRead()) {

                                statusIcon = readIcon;
                                timeString = DateUtils.getFormattedDate(message.getReadAtTime(),
                                        kbmCustomizationSettings.getDateFormatCustomization().getTimeTemplate());
                                statusAndTimeString = context.getString(R.string.com_kbm_content_description_read, timeString);

                            } else if (message.isDelivered()) {
                                statusIcon = deliveredIcon;
                                timeString = DateUtils.getFormattedDate(message.getDeliveredAtTime(),
                                        kbmCustomizationSettings.getDateFormatCustomization().getTimeTemplate());
                                statusAndTimeString = context.getString(R.string.com_kbm_content_description_delivered, timeString);
                            } else {
                                statusIcon = sentIcon;
                                statusAndTimeString = context.getString(R.string.com_kbm_content_description_sent, timeString);
                            }

                        } else {
                            if (message.getScheduledAt() != null) {
                                statusIcon = pendingIcon;
                                statusAndTimeString = context.getString(R.string.com_kbm_content_description_scheduled, timeString);
                            } else {
                                statusIcon = sentIcon;
                                statusAndTimeString = context.getString(R.string.com_kbm_content_description_sent, timeString);
                            }
                        }
                    } else {
                        statusIcon = null;
                    }
                } else {
                    statusIcon = null;
                    // Calls and dummy empty messages also clear any drawables left on the time
                    // text by a recycled holder.
                    myHolder.createdAtTime.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }

                // The icon and time text are written only for the last bubble of a group, because
                // earlier bubbles hide their time container.
                if (!nextMessageExists) {
                    setThemedDimensionsForMessageStatusIcon(activityContext, statusIcon, myHolder.deliveryStatus);
                    myHolder.createdAtTime.setText(timeString);
                }

                // Any received message replaces the status description with a received-timestamp
                // description.
                if (!message.isTypeOutbox()) {
                    statusAndTimeString = context.getString(R.string.com_kbm_content_description_received_msg_timestamp, timeString);
                }

                // The avatar is loaded only where it is visible, at the end of a received group.
                if (!message.isTypeOutbox() && !nextMessageExists) {
                    loadContactImage(receiverContact, message, myHolder.contactImage);
                }

                // Combines message content, author and status into one description. The bubble
                // container is made focusable, so a screen reader reads it as one item.
                String a11yString = KBMAccessibilityUtils.generateCompleteMessageDescriptionString(activityContext, message, authorString, statusAndTimeString);
                myHolder.container.setContentDescription(a11yString);
                myHolder.container.setFocusable(true);

                // Visibility and layout params are reset on every bind, because the
                // hidden-rich-message path below can shrink a row to 0x0. Without this reset, a
                // recycled holder would stay collapsed.
                RecyclerView.LayoutParams recyclerLayoutParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                holder.itemView.setVisibility(View.VISIBLE);
                holder.itemView.setLayoutParams(recyclerLayoutParams);

                KBMRichMessageModel richMessageModel = null;
                boolean showCitationsIfAvailable = false;
                // The rich model is built by converting the metadata map to JSON and parsing that
                // as KBMRichMessageModel. Citations are drawn inside the rich message for template
                // id 10 with exactly one payload entry, and for template ids 6 and 9.
                if (message.isRichMessage()) {
                    String richMessageModelJson = GsonUtils.getJsonFromObject(message.getMetadata(), Map.class);
                    richMessageModel = (KBMRichMessageModel) GsonUtils.getObjectFromJson(richMessageModelJson, KBMRichMessageModel.class);
                    if (richMessageModel.getTemplateId().shortValue() == 10) {
                        KBMRichMessageModel.KBMPayloadModel[] titles = (KBMRichMessageModel.KBMPayloadModel[]) GsonUtils.getObjectFromJson(richMessageModel.getPayload(), KBMRichMessageModel.KBMPayloadModel[].class);
                        if (titles.length == 1) {
                            showCitationsIfAvailable = true;
                        }
                    } else if (richMessageModel.getTemplateId().shortValue() == 6 || richMessageModel.getTemplateId().shortValue() == 9) {
                        showCitationsIfAvailable = true;
                    }
                }

                // When true, citations are handed to KBMRichMessage instead of the list under the
                // text.
                boolean willRenderCitationsInRichMsg = message.isTypeInbox() && message.hasCitations() && message.isRichMessage() && showCitationsIfAvailable;

                // For received messages with citations that the rich message won't draw (and that
                // aren't audio or location), the text view is stretched to full width and the
                // citation list is filled. Otherwise the list is hidden, so a recycled holder
                // doesn't show old citations.
                if (message.isTypeInbox()) {
                    if (message.hasCitations() && !willRenderCitationsInRichMsg && !message.isTypeAudio()
                            && !message.isTypeLocation()) {
                        myHolder.messageTextView.setLayoutParams(new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                        setCitationsAdapter(activityContext, message.getCitation(), myHolder.citationsRoot, myHolder.citationsList);
                    } else {
                        myHolder.citationsRoot.setVisibility(View.GONE);
                    }
                }

                // The newer reply indexes are found first, because both the hide decision and the
                // reply metadata handed to KBMRichMessage depend on them.
                if (message.isRichMessage()) {
                    int indexOfNewerMessageWithQuickReply = newerMessageHasSuggestedReplyMetadata(message, messageList);
                    int indexOfNewerMessageWithDropdownReply = newerMessageHasDropdownReplyMetadata(message, messageList);
                    boolean isDropdownRichMessageType = KBMRichMessage.isDropdownType(message);
                    // A hidden rich message keeps its row only when it also has text. A text-less
                    // one is made GONE with 0x0 params, so the RecyclerView leaves no gap.
                    if (hideRichMessage(message, messageList, indexOfNewerMessageWithQuickReply)) {
                        myHolder.richMessageLayout.setVisibility(View.GONE);

                        if (!TextUtils.isEmpty(message.getMessage())) {
                            myHolder.messageTextLayout.setVisibility(View.VISIBLE);
                            holder.itemView.setVisibility(View.VISIBLE);
                            holder.itemView.setLayoutParams(recyclerLayoutParams);
                        } else {
                            myHolder.messageTextLayout.setVisibility(View.GONE);
                            holder.itemView.setVisibility(View.GONE);
                            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
                        }

                    } else {
                        holder.itemView.setVisibility(View.VISIBLE);
                        holder.itemView.setLayoutParams(recyclerLayoutParams);
                        // Dropdown messages show their text, with the rich layout hidden;
                        // spinnerRoot is handed to KBMRichMessage. Other rich types show the rich
                        // layout, plus the text only if it is non-empty.
                        if (isDropdownRichMessageType) {
                            myHolder.richMessageLayout.setVisibility(View.GONE);
                            myHolder.messageTextLayout.setVisibility(View.VISIBLE);
                        } else {
                            myHolder.richMessageLayout.setVisibility(View.VISIBLE);
                            if (!TextUtils.isEmpty(message.getMessage())) {
                                myHolder.messageTextLayout.setVisibility(View.VISIBLE);
                            } else {
                                myHolder.messageTextLayout.setVisibility(View.GONE);
                            }
                        }
                        try {
                            Map<String, String> replyMessage = null;
                            // replyMessage is the metadata of the newer message that answered this
                            // one, found through the dropdown or quick-reply search, and stays
                            // null when nothing answered it.
                            if (isDropdownRichMessageType) {
                                if (indexOfNewerMessageWithDropdownReply != -1) {
                                    Message messageReply = messageList.get(indexOfNewerMessageWithDropdownReply);
                                    if (messageReply != null) {
                                        replyMessage = messageReply.getMetadata();
                                    }
                                }

                                myHolder.messageTextView.setLayoutParams(new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT));

                            } else {
                                if (indexOfNewerMessageWithQuickReply != -1) {
                                    Message messageReply = messageList.get(indexOfNewerMessageWithQuickReply);
                                    if (messageReply != null) {
                                        replyMessage = messageReply.getMetadata();
                                    }
                                }

                                myHolder.spinnerRoot.setVisibility(View.GONE);
                            }

                            // The final flag is true only for a dropdown that is not the last
                            // message or that already has a reply.
                            KBMRichMessage kbmRichMessage = new KBMRichMessage(activityContext,
                                    myHolder.richMessageLayout,
                                    message, listener,
                                    replyMessage, myHolder.spinnerRoot,
                                    isDropdownRichMessageType && (isNotLastMessage(message, messageList) || indexOfNewerMessageWithDropdownReply != -1)
                            );
                            kbmRichMessage.createRichMessage(willRenderCitationsInRichMsg);
                        } catch (Exception e) {
                            e.printStackTrace();
                            myHolder.richMessageLayout.setVisibility(View.GONE);
                            myHolder.spinnerRoot.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // Plain messages reset the rich views a recycled holder may have shown and
                    // always show the text.
                    myHolder.spinnerRoot.setVisibility(View.GONE);
                    myHolder.richMessageLayout.setVisibility(View.GONE);
                    myHolder.messageTextLayout.setVisibility(View.VISIBLE);
                }

                // Runs for every bubble. It applies the filter's search query and the markdown
                // setting to the message text and sets up its content interactions.
                TextContentUI.Settings contentUISettings = new TextContentUI.Settings();
                contentUISettings.withSearchQuery(searchString);
                contentUISettings.setupMessageContentInteractions(myHolder.messageTextView, activityContext, message, kbmCustomizationSettings.isMarkdownEnabled());

            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public int getItemViewType(int position) {
        Message message = getItem(position);
        if (message == null) {
            return -1;
        }
        if (message.isTempDateType()) {
            return 2;
        } else if (message.isCustom()) {
            return 3;
        } else if (message.isChannelCustomMessage()) {
            return 4;
        }else if (message.isVideoCallMessage()) {
            return 5;
        }else if(message.isUnreadTempType()){
            return  6;
        } else if (message.isTypeAudio() && message.isTypeOutbox()) {
            return 60;
        } else if (message.isTypeAudio() && message.isTypeInbox()) {
            return 61;
        }else if ((message.isNormalAttachment() || message.isContactMessage()) && message.isTypeOutbox()) {
            return 70;
        }else if ((message.isNormalAttachment() || message.isContactMessage()) && message.isTypeInbox()) {
            return 71;
        } else if(message.isSystemMessage()){
            return 80;
        } else if ((message.isTypeImage() || message.isTypeVideo()) && message.isTypeOutbox()) {
            return 110;
        } else if ((message.isTypeImage() || message.isTypeVideo()) && message.isTypeInbox()) {
            return 111;
        } else if (context.getResources().getBoolean(R.bool.showLinkPreview) && (message.isTypeUrl() && message.isTypeOutbox())) { //Link Preview outbox
            return 120;
        } else if (context.getResources().getBoolean(R.bool.showLinkPreview) && (message.isTypeUrl() && message.isTypeInbox())) { //link preview inbox
            return 121;
        } else if (message.getContentType() == Message.ContentType.LOCATION.getValue() && message.isTypeOutbox()) {   //location out box
            return 130;
        } else if (message.getContentType() == Message.ContentType.LOCATION.getValue() && message.isTypeInbox()) {  //location inbox
            return 131;
        } else if (message.isTypeOutbox()) {
            return 0;
        } else if (message.isTypeInbox()) {
            return 1;
        } else {
            return 1;
        }
    }

    /**
     * Returns null instead of throwing for an empty list or a position past the end, so callers
     * only need a null check.
     */
    private Message getItem(int position) {
        return (messageList != null && !messageList.isEmpty()) ? (position < messageList.size()) ?
                messageList.get(position) : null : null;
    }

    @Override
    public int getItemCount() {
        return messageList.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes whenever rows are inserted or removed.
        return position;
    }

    /**
     * Converts 60dp to pixels, casts it to int, then doubles it. Inbox params are the screen width
     * minus that double, with no margins. Outbox params are the screen width plus that double,
     * with 60dp side margins. For example, with a 1080px screen at density 2.625, 60dp is 157.5
     * and truncates to 157, so inbox width is 1080 − 314 = 766px.
     */
    public ViewGroup.LayoutParams getImageLayoutParam(boolean outBoxType) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displaymetrics);
        float dp = 60f;
        float fpixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());

        ViewGroup.MarginLayoutParams params;
        if (outBoxType) {
            params = new RelativeLayout.LayoutParams(displaymetrics.widthPixels + (int) fpixels * 2, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins((int) fpixels, 0, (int) fpixels, 0);
        } else {
            params = new LinearLayout.LayoutParams(displaymetrics.widthPixels - (int) fpixels * 2, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, 0);
        }
        return params;
    }


    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults filterResults = new FilterResults();
                List<Message> filterMessages = new ArrayList<>();

                if (originalList == null) {
                    originalList = messageList;
                }

                if (constraint != null) {

                    // Saved so the next bubble binds pass the query to TextContentUI.
                    searchString = constraint.toString();

                    if (originalList != null && originalList.size() > 0) {

                        for (Message original : originalList) {

                            // Relies on getMessage() being non-null for every message in
                            // originalList.
                            if (original.getMessage().toLowerCase().contains(constraint.toString().toLowerCase())) {
                                filterMessages.add(original);
                            }

                        }
                    }

                    filterResults.values = filterMessages;

                } else {

                    filterResults.values = originalList;
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The result replaces messageList as a whole and the full list is redrawn, because
                // the filter gives no per-item changes.
                messageList = (List<Message>) results.values;
                notifyDataSetChanged();
            }
        };
    }


    /**
     * Reloads the one-to-one contact through contactService using its own contact ids. It does
     * nothing for channel conversations, where contact is null.
     */
    public void refreshContactData() {
        if (contact != null) {
            contact = contactService.getContactById(contact.getContactIds());
        }
    }

    /**
     * Tried in order. First, the message's author avatar URL through Glide with a placeholder,
     * when a contact exists and the context can be used with Glide. Next, a drawable named by the
     * contact, looked up by name in this package. Then the default avatar when the contact has no
     * image URL. Last, contactImageLoader, which downloads the contact's image. With a null
     * contact or ImageView, the view is left unchanged.
     */
    private void loadContactImage(Contact contact, Message messageObj, ImageView contactImage) {
        String imageUrl = messageObj.getAuthorAvatarUrl();

        if ((imageUrl != null) && (contact != null) && (contactImage != null) && Utils.isValidContextForGlide(activityContext)) {
            contactImage.setVisibility(View.VISIBLE);
            Glide.with(activityContext)
                    .load(imageUrl)
                    .apply(new RequestOptions().placeholder(R.drawable.kbm_ic_contact_picture_holo_light))
                    .into(contactImage);
        } else if (contact != null && contact.isDrawableResources() && contactImage != null) {
            int drawableResourceId = activityContext.getResources().getIdentifier(contact.getrDrawableName(), "drawable", activityContext.getPackageName());
            contactImage.setImageResource(drawableResourceId);
            contactImage.setVisibility(View.VISIBLE);
        } else if (contact != null && contactImage != null) {
            if (TextUtils.isEmpty(contact.getImageURL())) {
                contactImage.setVisibility(View.VISIBLE);
                contactImage.setImageResource(R.drawable.contact_avatar);
            } else {
                contactImageLoader.loadImage(contact, contactImage);
            }
        }
    }

    /**
     * A row is treated as collapsed when it has metadata, no text, metadata contentType equal to
     * "300" and hideRichMessage returns true. The neighbour scans use this to skip rows that bind
     * to 0x0.
     */
    private boolean isMessageHidden(Message currentMessage, List<Message> messageList) {
        if (messageList != null && !messageList.isEmpty()) {
            int indexOfNewerMessageWithQuickReply = newerMessageHasSuggestedReplyMetadata(currentMessage, messageList);

            return currentMessage != null
                    && currentMessage.getMetadata() != null
                    && TextUtils.isEmpty(currentMessage.getMessage())
                    && "300".equals(currentMessage.getMetadata().get("contentType"))
                    && hideRichMessage(currentMessage, messageList, indexOfNewerMessageWithQuickReply);
        }

        return false;
    }

    /**
     * Only quick-reply and card messages have suggested replies. The scan starts just after the
     * message's position (found by indexOf) and returns the first index whose suggestedReplyToId
     * equals the message key. It stops at the first null or metadata-less entry. For example, a
     * card at 5, unrelated metadata at 6 and a match at 7 returns 7. A message that is already
     * last returns -1.
     */
    private int newerMessageHasSuggestedReplyMetadata(@Nullable Message tillMessage, @Nullable List<Message> messageList) {
        if (messageList != null && !messageList.isEmpty() && (KBMRichMessage.isQuickReplyType(tillMessage) || KBMRichMessage.isCardType(tillMessage))) {
            int tillIndex = messageList.indexOf(tillMessage);
            if (tillIndex + 1 >= messageList.size()) {
                return -1;
            }
            for (int i = tillIndex + 1; i < messageList.size(); i++) {
                Message message = messageList.get(i);
                if (message == null || message.getMetadata() == null) {
                    break;
                } else {
                    String suggestedReplyToId = message.getMetadata().get("suggestedReplyToId");
                    if (suggestedReplyToId != null && suggestedReplyToId.equals(tillMessage.getKeyString())) {
                        return i;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Only the message right after the dropdown can be its reply, or the one after that if the
     * next row is a date header. For example, a dropdown at 3 with a date at 4 checks 5. An unread
     * divider or system message there means no reply. Otherwise the row must carry isDropdownReply
     * and a dropdownReplyToId equal to the dropdown's key, and the method returns its index, or
     * -1.
     */
    private int newerMessageHasDropdownReplyMetadata(@Nullable Message dropdownMessage, @Nullable List<Message> messageList) {
        if (messageList == null || messageList.isEmpty() || !KBMRichMessage.isDropdownType(dropdownMessage)) {
            return -1;
        }

        int tillIndex = messageList.indexOf(dropdownMessage);
        int probableReplyIndex = tillIndex + 1;

        if (probableReplyIndex >= messageList.size()) {
            return -1;
        }

        Message probableReplyMessage = messageList.get(probableReplyIndex);

        if (probableReplyMessage.isTempDateType()) {
            probableReplyIndex = tillIndex + 2;
            if (probableReplyIndex >= messageList.size()) {
                return -1;
            }
            probableReplyMessage = messageList.get(probableReplyIndex);
        }

        if (probableReplyMessage == null || probableReplyMessage.isUnreadTempType() || probableReplyMessage.isSystemMessage()) {
            return -1;
        }

        if (probableReplyMessage.getMetadata() == null || probableReplyMessage.getMetadata().get("isDropdownReply") == null) {
            return -1;
        }

        String dropdownReplyToId = probableReplyMessage.getMetadata().get("dropdownReplyToId");

        if (dropdownReplyToId != null && dropdownReplyToId.equals(dropdownMessage.getKeyString())) {
            return probableReplyIndex;
        }

        return -1;
    }

    /**
     * Returns true for null input. A quick reply is hidden once it is not the last message or has
     * a reply. A card is hidden only when its reply's metadata has neither
     * suggestedReplyToButtonIndex nor suggestedReplyToCardIndex. For example, a reply carrying
     * button index "1" keeps the card visible. Non-numeric index values make Integer.parseInt
     * throw NumberFormatException.
     */
    private boolean hideRichMessage(@Nullable Message message, @Nullable List<Message> messageList, int indexOfNewerMessageWithQuickReply) {
        if (message == null || messageList == null) {
            return true;
        }

        boolean isQuickReply = KBMRichMessage.isQuickReplyType(message) && (isNotLastMessage(message, messageList) || indexOfNewerMessageWithQuickReply != -1);

        boolean isCardWithLegacyClick = false;

        Map<String, String> messageMetaData = null;
        if (indexOfNewerMessageWithQuickReply >= 0 && indexOfNewerMessageWithQuickReply < messageList.size()) {
            Message reply = messageList.get(indexOfNewerMessageWithQuickReply);
            messageMetaData = reply.getMetadata();
        }
        if (messageMetaData != null) {
            int replyToId = messageMetaData.containsKey("suggestedReplyToButtonIndex") && messageMetaData.get("suggestedReplyToButtonIndex") != null ?
                    Integer.parseInt(messageMetaData.get("suggestedReplyToButtonIndex")) :
                    -1;

            int replyToCardIndex = messageMetaData.containsKey("suggestedReplyToCardIndex") && messageMetaData.get("suggestedReplyToCardIndex") != null ?
                    Integer.parseInt(messageMetaData.get("suggestedReplyToCardIndex")) :
                    -1;
            isCardWithLegacyClick = KBMRichMessage.isCardType(message) && indexOfNewerMessageWithQuickReply != -1 && replyToCardIndex == -1 && replyToId == -1;
        }

        return isQuickReply || isCardWithLegacyClick;
    }

    /**
     * Two messages group when they go the same direction, have equal author names, are both
     * non-system and fall on the same day. The current message's author name must be non-null.
     */
    public boolean messagesCanBeBunched(@NonNull Message currentMessage, @NonNull Message otherMessage) {
        return (currentMessage.isTypeInbox() && otherMessage.isTypeInbox() || currentMessage.isTypeOutbox() && otherMessage.isTypeOutbox())
                && currentMessage.getAuthorName().equals(otherMessage.getAuthorName())
                && !currentMessage.isSystemMessage()
                && !otherMessage.isSystemMessage()
                && DateUtils.areSameDays(currentMessage.getCreatedAtTime(), otherMessage.getCreatedAtTime());
    }

    /**
     * Compares key strings with the list's last element. It returns false for a null message, a
     * null key, or a null or empty list.
     */
    private boolean isNotLastMessage(@Nullable Message currentMessage, @Nullable List<Message> messageList) {
        if (currentMessage != null && currentMessage.getKeyString() != null && messageList != null && !messageList.isEmpty()) {
            return !currentMessage.getKeyString().equals(messageList.get(messageList.size() - 1).getKeyString());
        }
        return false;
    }

    /**
     * Holder for date header rows, code 2.
     */
    class DateViewHolder extends RecyclerView.ViewHolder {
        TextView dateView;
        TextView dayTextView;

        public DateViewHolder(View itemView) {
            super(itemView);
            dateView = itemView.findViewById(R.id.chat_screen_date);
            dayTextView = itemView.findViewById(R.id.chat_screen_day);
        }
    }

    /**
     * Holder for call rows, code 5, with status, time, duration and call-type icon.
     */
    class CallViewHolder extends RecyclerView.ViewHolder {
        TextView statusTextView;
        TextView timeTextView;
        TextView durationTextView;
        ImageView imageView;


        public CallViewHolder(View itemView) {
            super(itemView);
            statusTextView = itemView.findViewById(R.id.brand_messenger_call_status);
            timeTextView = itemView.findViewById(R.id.brand_messenger_call_timing);
            durationTextView = itemView.findViewById(R.id.brand_messenger_call_duration);
            imageView = itemView.findViewById(R.id.brand_messenger_call_image_type);
        }
    }

    /**
     * Holder for custom message rows, code 3.
     */
    class CustomMessageViewHolder extends RecyclerView.ViewHolder {
        TextView customContentTextView;

        public CustomMessageViewHolder(View itemView) {
            super(itemView);
            customContentTextView = itemView.findViewById(R.id.brand_messenger_custom_message_layout_content);
        }
    }

    /**
     * Holder for channel custom message rows, code 4, whose text view background must be a
     * GradientDrawable.
     */
    class ChannelMessageViewHolder extends RecyclerView.ViewHolder {
        TextView channelMessageTextView;

        public ChannelMessageViewHolder(View itemView) {
            super(itemView);
            channelMessageTextView = itemView.findViewById(R.id.channel_message);
        }
    }

    /**
     * Holder for the unread divider, code 6. Its accessibility delegate records screen-reader
     * focus in the adapter's isUnreadTemplateA11yFocussed. As a non-static inner class, it writes
     * that field on its adapter.
     */
    class UnreadDividerViewHolder extends RecyclerView.ViewHolder {
        TextView unreadTextView;

        public UnreadDividerViewHolder(View itemView) {
            super(itemView);
            unreadTextView = itemView.findViewById(R.id.unread_message_text);
            itemView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                    super.onInitializeAccessibilityEvent(host, event);
                    // Accessibility focus sets the flag, and only the matching focus-cleared event
                    // resets it; other events leave it alone.
                    if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                        isUnreadTemplateA11yFocussed = true;
                    } else if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED) {
                        isUnreadTemplateA11yFocussed = false;
                    }
                }
            });
        }
    }
    
    /**
     * Static holder for system message rows, code 80. It needs no adapter state.
     */
    public static class SystemMessageViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout systemMessageRoot;
        TextView systemMessageText;
        ImageView infoIcon;

        public SystemMessageViewHolder(View itemView) {
            super(itemView);
            systemMessageRoot = itemView.findViewById(R.id.system_message_root);
            systemMessageText = itemView.findViewById(R.id.system_message_text);
            infoIcon = itemView.findViewById(R.id.info_icon);
        }
    }
    
    /**
     * Does nothing unless both the icon and the view are non-null. The icon width and height in dp
     * come from theme attributes, defaulting to 0. Only when both are non-zero is the view given
     * new LinearLayout params in pixels, so its parent must be a LinearLayout. For example, a
     * 14×14dp theme becomes 14dp converted by DimensionsUtils on each side.
     */
    public static void setThemedDimensionsForMessageStatusIcon(Context context, Drawable statusIcon, ImageView deliveryStatus) {
        if (statusIcon != null && deliveryStatus != null) {
            //apply themed status icon dimensions if both are provided
            int iconHeightDp = KBMCustomizationSettings.getThemedAttributeInteger(context, R.attr.kbmUiConversationMessageStatusIconHeightDp, 0);
            int iconWidthDp = KBMCustomizationSettings.getThemedAttributeInteger(context, R.attr.kbmUiConversationMessageStatusIconWidthDp, 0);
            boolean bothDimensionsSet = iconHeightDp != 0 && iconWidthDp != 0;
            if (bothDimensionsSet) {
                deliveryStatus.setLayoutParams(new LinearLayout.LayoutParams((int) DimensionsUtils.convertDpToPixel(iconWidthDp), (int) DimensionsUtils.convertDpToPixel(iconHeightDp)));
                deliveryStatus.requestLayout();
            }
            deliveryStatus.setImageDrawable(statusIcon);
        }
    }

    /**
     * The caller must already have inserted messageToBeAdded into messageList, because its index
     * comes from indexOf. The nearest visible neighbours are found the same way as in bind. If the
     * new message groups with the older one, that older row is redrawn so its time and avatar can
     * hide; otherwise, if it groups with the newer one, that row is redrawn so its name can hide.
     * The new row is always inserted.
     */
    public void addMessageAndBunch(List<Message> messageList, Message messageToBeAdded) {
        int messageIndex = messageList.indexOf(messageToBeAdded);
        int previousMessagePosition = messageIndex - 1;
        int nextMessagePosition = messageIndex + 1;

        boolean updateMessagesAfterBunch;
        boolean updateMessagesBeforeBunch;

        while (previousMessagePosition > 0) {
            if (messageList.get(previousMessagePosition) != null) {
                if (!isMessageHidden(messageList.get(previousMessagePosition), messageList)) {
                    break;
                }
            } else {
                break;
            }
            --previousMessagePosition;
        }

        while (nextMessagePosition < messageList.size()) {
            if (messageList.get(nextMessagePosition) != null) {
                if (!isMessageHidden(messageList.get(nextMessagePosition), messageList)) {
                    break;
                }
            } else {
                break;
            }
            ++nextMessagePosition;
        }

        // The bounds checks keep get() inside the list when the message sits at either end.
        updateMessagesAfterBunch = nextMessagePosition <= messageList.size() - 1 &&
                messagesCanBeBunched(messageToBeAdded, messageList.get(nextMessagePosition));

        updateMessagesBeforeBunch = previousMessagePosition >= 0 &&
                messagesCanBeBunched(messageToBeAdded, messageList.get(previousMessagePosition));

        if (updateMessagesBeforeBunch) {
            // The "" payload still triggers a full rebind, because this adapter does not override
            // the payload form of onBindViewHolder.
            notifyItemInserted(messageIndex);
            notifyItemChanged(previousMessagePosition,"");
            notifyItemChanged(messageIndex, "");
        } else if (updateMessagesAfterBunch){
            notifyItemInserted(messageIndex);
            notifyItemChanged(messageIndex, "");
            notifyItemChanged(nextMessagePosition, "");
        }else{
            notifyItemInserted(messageIndex);
        }
    }
    /**
     * The caller must already have removed the item at messageIndex. After the removal notice,
     * every row from messageIndex on is marked changed. The nearest visible older row is refreshed
     * too, since it may now be the end of its group and need to show its time and avatar again.
     */
    public void removeMessageAndBunch(List<Message> messageList, int messageIndex) {

        int previousMessagePosition = messageIndex - 1;

        while (previousMessagePosition > 0) {
            if (messageList.get(previousMessagePosition) != null) {
                if (!isMessageHidden(messageList.get(previousMessagePosition), messageList)) {
                    break;
                }
            } else {
                break;
            }
            --previousMessagePosition;
        }
        notifyItemRemoved(messageIndex);
        notifyItemRangeChanged(messageIndex,messageList.size() - messageIndex);
        notifyItemChanged(previousMessagePosition);
    }
    /**
     * Adds a date header when the message is the first row, meaning the previous position stays 0,
     * or when the nearest visible older message is on a different day. The header is a new Message
     * with the temp date type and the same creation time. It is appended to the end of the list,
     * skipped if an equal one is already present, and inserted; the row before it is then
     * re-checked.
     */
    public void addDateMessage(List<Message> messageList, Message dateMessage){
        int messageIndex = messageList.indexOf(dateMessage);
        Message previousMessage = null;
        int previousMessagePosition = 0;
        if(messageIndex > 0){
            previousMessagePosition  = messageIndex - 1;
            while (previousMessagePosition > 0) {
                if (messageList.get(previousMessagePosition) != null) {
                    if (!isMessageHidden(messageList.get(previousMessagePosition), messageList)) {
                        break;
                    }
                } else {
                    break;
                }
                --previousMessagePosition;
            }
            previousMessage = messageList.get(previousMessagePosition);
        }
        if(previousMessagePosition == 0 || !DateUtils.areSameDays(previousMessage.getCreatedAtTime(),dateMessage.getCreatedAtTime())){
            Message message = new Message();
            message.setTempDateType(Short.valueOf("100"));
            message.setCreatedAtTime(dateMessage.getCreatedAtTime());
            if(!messageList.contains(message)){
                messageList.add(message);
                notifyItemInserted(messageList.indexOf(message));
                removeOrUpdateSuggestedReplyOrDropdown(messageList,messageList.indexOf(message),-1);
            }
        }
    }
    /**
     * With -1, checks the row just before messagePosition, ignoring index 0. If that row now
     * counts as hidden, it is removed from the list and the removal is announced. If it is a
     * visible quick reply or a dropdown, it is redrawn, so its reply state is computed again. With
     * an explicit position, that row is checked the same way, except that dropdowns are not
     * redrawn.
     */
    public void removeOrUpdateSuggestedReplyOrDropdown(List<Message> messageList , int messagePosition,int suggestedReplyMessagePosition){
        if(suggestedReplyMessagePosition == -1){
            int previousMessagePosition = messagePosition -1;

            if(previousMessagePosition > 0 && messageList.get(previousMessagePosition) != null){

                if(isMessageHidden(messageList.get(previousMessagePosition), messageList)){
                    messageList.remove(previousMessagePosition);
                    removeMessageAndBunch(messageList,previousMessagePosition);
                }else if((KBMRichMessage.isQuickReplyType(messageList.get(previousMessagePosition)) && !isMessageHidden(messageList.get(previousMessagePosition), messageList))
                        ||
                        KBMRichMessage.isDropdownType(messageList.get(previousMessagePosition))){
                    notifyItemChanged(previousMessagePosition, Integer.valueOf(0));
                }
            }
        }else{
            if(isMessageHidden(messageList.get(suggestedReplyMessagePosition), messageList)){
                messageList.remove(suggestedReplyMessagePosition);
                removeMessageAndBunch(messageList,suggestedReplyMessagePosition);
            }else if(KBMRichMessage.isQuickReplyType(messageList.get(suggestedReplyMessagePosition)) && !isMessageHidden(messageList.get(suggestedReplyMessagePosition), messageList)){
                notifyItemChanged(suggestedReplyMessagePosition, Integer.valueOf(0));
            }
        }
    }
}
