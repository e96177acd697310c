/*
 * Builds spoken descriptions of chat messages and conversation-list rows for screen readers, and
 * provides helpers that detect an active screen reader, announce text and mark views as headings.
 * A full message description is built in layers: generateAttachmentDescriptionIfAny gives the
 * attachment, contact or location wording, generateRichElementsDescriptionString merges that with
 * rich-template wording, and generateCompleteMessageDescriptionString adds the message text,
 * author and status. The conversation-list description is built separately, by picking one
 * localized format string from the message type and filling it with the title, unread count, text,
 * author and time. All methods are static and keep no state.
 */
package com.lannodex.core.ui;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import androidx.annotation.NonNull;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.lannodex.commons.file.FileUtils;
import com.lannodex.commons.json.GsonUtils;
import com.lannodex.core.api.attachment.FileMeta;
import com.lannodex.core.api.conversation.Message;
import com.lannodex.core.ui.conversation.adapter.SystemMessagePayloadObject;
import com.lannodex.core.ui.conversation.richmessaging.KBMRichMessage;
import com.lannodex.core.ui.conversation.richmessaging.models.KBMRichMessageModel;
import com.lannodex.core.ui.uikit.message.TextContentUI;

import io.noties.markwon.Markwon;

import java.text.DateFormat;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * All members are static, so callers use them without creating an instance.
 */
public class KBMAccessibilityUtils {

    /**
     * Check if accessibility is enabled or not
     *
     * @param mContext for context
     * @return true if a TalkBack service or touch exploration is enabled otherwise false
     */
    public static boolean isAccessibilityEnabled(@NonNull Context mContext) {
        // The manager is looked up from the given context on each call and nothing is cached, so a
        // change in the user's settings is seen on the next call.
        AccessibilityManager accessibilityManager = (AccessibilityManager) mContext.getSystemService(Context.ACCESSIBILITY_SERVICE);

        boolean isTalkbackEnabled = false;

        // Only services that give spoken feedback are listed. The loop sets the result when any of
        // their ids ends with TalkBackService, and it keeps looping after a match, which does not
        // change the outcome.
        final List<AccessibilityServiceInfo> enabledServices = accessibilityManager
                .getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN);
        for (AccessibilityServiceInfo enabledService : enabledServices) {
            if (enabledService.getId().endsWith("TalkBackService")) {
                isTalkbackEnabled = true;
            }
        }

        // Touch exploration counts even when no TalkBack-named service is found, so another
        // spoken-feedback reader that turns it on also makes this return true.
        return isTalkbackEnabled ||
                accessibilityManager.isTouchExplorationEnabled();
    }


    /**
     * Announce the given string through the enabled accessibility services
     *
     * @param accessibilityView   view that will announce
     * @param announcementMessage string to announce
     */
    public static void announceString(@Nullable View accessibilityView, @Nullable String announcementMessage) {
        // A view with no parent cannot be used, because the event is sent through the parent. Null
        // or empty text would give a silent announcement, so both cases return without doing
        // anything.
        if (accessibilityView == null || accessibilityView.getParent() == null ||
                TextUtils.isEmpty(announcementMessage))
            return;

        // The view's own context is used to reach the manager, so callers need not pass one.
        AccessibilityManager accessibilityManager = (AccessibilityManager) accessibilityView.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        // When accessibility is off, no event is built, so calling this freely costs little.
        if (accessibilityManager != null && accessibilityManager.isEnabled()) {
            AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
            // Initializing the event from the view fills in the source fields, such as class and
            // package, before the text is added.
            accessibilityView.onInitializeAccessibilityEvent(e);
            e.getText().add(announcementMessage);
            // The parent passes the event up the view hierarchy to the accessibility services,
            // which speak the added text.
            accessibilityView.getParent().requestSendAccessibilityEvent(accessibilityView, e);
        }
    }

    /**
     * @param context              Application context
     * @param kbmRichMessageModel  {@link KBMRichMessageModel} object to parse
     * @param isMessageFromCurrent True if message sender is current user, false otherwise
     * @return Generated rich message description
     */
    @NonNull
    private static String generateRichMessageDescription(@NonNull Context context, @NonNull final KBMRichMessageModel kbmRichMessageModel, final boolean isMessageFromCurrent) {
        // Each known template id picks the sent or received wording from isMessageFromCurrent. For
        // example, id 10 from the current user gives the sent-cards string. Any id not listed,
        // such as 4, falls to the generic rich-message wording, which ignores direction.
        switch (kbmRichMessageModel.getTemplateId()) {
            case 3:
                return context.getString(
                        isMessageFromCurrent ? R.string.com_kbm_content_description_sent_button :
                                R.string.com_kbm_content_description_received_buttons);

            case 10:
                return context.getString(
                        isMessageFromCurrent ? R.string.com_kbm_content_description_sent_cards :
                                R.string.com_kbm_content_description_received_cards);

            case 9:
                return context.getString(
                        isMessageFromCurrent ? R.string.com_kbm_content_description_sent_image_caption :
                                R.string.com_kbm_content_description_received_image_caption);

            case 8:
                return context.getString(
                        isMessageFromCurrent ? R.string.com_kbm_content_description_sent_faq :
                                R.string.com_kbm_content_description_received_faq);

            case 7:
                return context.getString(
                        isMessageFromCurrent ? R.string.com_kbm_content_description_sent_list_item :
                                R.string.com_kbm_content_description_received_list_item);

            case 6:
                return context.getString(
                        isMessageFromCurrent ? R.string.com_kbm_content_description_sent_suggested_replies :
                                R.string.com_kbm_content_description_received_suggested_replies);

            case 12:
                return context.getString(
                        isMessageFromCurrent ? R.string.com_kbm_content_description_sent_dropdown_message :
                                R.string.com_kbm_content_description_received_dropdown_message);
            default:
                return context.getString(
                        R.string.com_kbm_content_description_rich_message_default);
        }
    }

    /**
     * Describe the attachment, contact or location content of a message, empty if there is none
     */
    @NonNull
    private static String generateAttachmentDescriptionIfAny(
            @NonNull final Context context,
            @NonNull final Message message) {
        // Starts empty, so a plain text message yields an empty string, which callers test with
        // TextUtils.isEmpty.
        String attachmentDescription = "";
        List<String> filePathList = message.getFilePaths();
        FileMeta fileMetas = message.getFileMetas();
        // Contact and location content types are checked first, so they win over any file path or
        // file meta the message also carries.
        if (Message.ContentType.CONTACT_MSG.getValue().shortValue() == message.getContentType()) {
            attachmentDescription = context.getString(R.string.com_kbm_content_description_contact_message);
        } else if (Message.ContentType.LOCATION.getValue().shortValue() == message.getContentType()) {
            attachmentDescription = context.getString(R.string.com_kbm_content_description_location_message);
        } else if ((filePathList != null && !TextUtils.isEmpty(filePathList.get(0))) || fileMetas != null) {
            // The MIME type is guessed from the local path. With no path it stays null, and only
            // the file meta content type is tested below.
            String mimeType = filePathList != null ? FileUtils.getMimeType(filePathList.get(0)) : null;
            // Order matters: gif is tested before image, because a MIME type such as image/gif
            // also contains image and would otherwise be described as a plain image. A match in
            // either source is enough, so image/png from the path or from the meta both give the
            // image wording.
            if (mimeType != null && mimeType.contains("gif") ||
                    fileMetas != null && fileMetas.getContentType().contains("gif")) {
                attachmentDescription = context.getString(R.string.com_kbm_content_description_gif_message);
            } else if (mimeType != null && mimeType.contains("image") ||
                    fileMetas != null && fileMetas.getContentType().contains("image")) {
                attachmentDescription = context.getString(R.string.com_kbm_content_description_image_message);
            } else if (mimeType != null && mimeType.contains("video") ||
                    fileMetas != null && fileMetas.getContentType().contains("video")) {
                attachmentDescription = context.getString(R.string.com_kbm_content_description_video_message);
            } else if (mimeType != null && mimeType.contains("audio") ||
                    fileMetas != null && fileMetas.getContentType().contains("audio")) {
                attachmentDescription = context.getString(R.string.com_kbm_content_description_audio_message);
            } else {
                // Anything that is not gif, image, video or audio, such as application/pdf, gets
                // the generic attachment wording.
                attachmentDescription = context.getString(R.string.com_kbm_content_description_attachment_message);
            }
        } else {
            // With no file path or meta, video and audio content types still get their wording,
            // and any other content type leaves the description empty.
            if (Message.ContentType.VIDEO_MSG.getValue().shortValue() == message.getContentType()) {
                attachmentDescription = context.getString(R.string.com_kbm_content_description_video_message);
            } else if (Message.ContentType.AUDIO_MSG.getValue().shortValue() == message.getContentType()) {
                attachmentDescription = context.getString(R.string.com_kbm_content_description_audio_message);
            }
        }
        // The downloaded suffix is added only for received messages whose attachment is
        // downloaded. It is added even when the description above stayed empty, and then the
        // result is the suffix alone.
        if(message.isAttachmentDownloaded() && message.isTypeInbox()) {
            attachmentDescription += context.getString(R.string.com_kbm_content_description_attachment_downloaded_suffix);
        }
        return attachmentDescription;
    }

    /**
     * Generate elements description from message, if message has attachment
     * or rich elements like rich message, card, buttons, list, etc
     *
     * @param context Application context
     * @param message Message object
     * @return Elements description from message, if any
     */
    @NonNull
    private static String generateRichElementsDescriptionString(@NonNull final Context context, @NonNull final Message message) {
        // Attachment wording and rich-message wording are worked out separately and then merged
        // into one phrase.
        String elementsDescription = generateAttachmentDescriptionIfAny(context, message);
        String richMessageDescription = "";

        // A metadata contentType of "300" is what marks a message as rich here. The metadata map
        // is turned into JSON and parsed back, so its keys fill a KBMRichMessageModel.
        if (message.getMetadata() != null &&
                "300".equals(message.getMetadata().get("contentType"))) {
            final KBMRichMessageModel kbmRichMessageModel = (KBMRichMessageModel) GsonUtils.getObjectFromJson(
                    GsonUtils.getJsonFromObject(message.getMetadata(), Map.class), KBMRichMessageModel.class);
            // isTypeOutbox decides between the sent and the received template wording.
            richMessageDescription = generateRichMessageDescription(context, kbmRichMessageModel, message.isTypeOutbox());
        }

        // There are three outcomes. When neither part has text, a generic sent or received label
        // with a trailing space is returned. When both have text, they are joined with the
        // localized "and" word, for example image wording and cards wording. Otherwise whichever
        // part is non-empty is returned as it is.
        if (TextUtils.isEmpty(elementsDescription) && TextUtils.isEmpty(richMessageDescription))
            return message.isTypeOutbox() ? context.getString(R.string.com_kbm_content_description_sent_message) + " " :
                    context.getString(R.string.com_kbm_content_description_received_message) + " ";
        else if (!TextUtils.isEmpty(elementsDescription) && !TextUtils.isEmpty(richMessageDescription))
            return elementsDescription + " " + context.getString(R.string.com_kbm_content_description_and) + " " + richMessageDescription;
        else
            return !TextUtils.isEmpty(elementsDescription) ? elementsDescription : richMessageDescription;
    }

    /**
     * Generate Complete message description string,
     * Included message type, message content, author detail (if any), message status and message time
     *
     * @param context                    Application context
     * @param message                    Message object
     * @param authorDescription          (Optional) Author description of message, if any, null otherwise
     * @param statusAndTimeDescription   (Optional) Status and time description of message, if any, null otherwise
     * @return Generated message description string
     */
    @NonNull
    public static String generateCompleteMessageDescriptionString(
            @NonNull final Context context,
            @NonNull final Message message,
            @Nullable String authorDescription,
            @Nullable String statusAndTimeDescription) {

        // Parts are appended in a fixed order: elements, text, author, then status and time. Each
        // part is skipped when empty, so a missing part leaves no stray separator.
        StringBuilder fullDescriptionStringBuilder = new StringBuilder();

        // This is usually non-empty, because the helper falls back to a sent or received label, so
        // the colon separator is normally present.
        String elementsDescription = generateRichElementsDescriptionString(context, message);
        if (!TextUtils.isEmpty(elementsDescription)) {
            fullDescriptionStringBuilder.append(elementsDescription).append(": ");
        }

        final String messageText = message.getMessage();
        if (!TextUtils.isEmpty(messageText)) {
            // Markdown is rendered to plain text with a new Markwon instance, so syntax characters
            // such as asterisks are not read aloud. Plain text is appended unchanged.
            if(TextContentUI.containsMarkdown(messageText)) {
                fullDescriptionStringBuilder.append(TextContentUI.getPlainTextFromMarkdown(
                        messageText, Markwon.create(context))).append(", ");
            } else {
                fullDescriptionStringBuilder.append(messageText).append(", ");
            }
        }

        // Author and status come from the caller, and passing null or empty leaves them out.
        if (!TextUtils.isEmpty(authorDescription))
            fullDescriptionStringBuilder.append(authorDescription).append(" ");

        if (!TextUtils.isEmpty(statusAndTimeDescription))
            fullDescriptionStringBuilder.append(statusAndTimeDescription);

        return fullDescriptionStringBuilder.toString();
    }

    /**
     * set correct accessibility heading for particular view and also available for accessibility services
     *
     * @param view for which heading is applied
     */
    public static void setAccessibilityHeading(View view) {
        // On API 28 and above the view supports the heading flag directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            view.setAccessibilityHeading(true);
        } else {
            // Older versions get a delegate that sets the heading flag on every node info it
            // builds. This replaces any accessibility delegate the view already had.
            ViewCompat.setAccessibilityDelegate(view, new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat clonedInfo) {
                    // The super call fills in the default node info first, so only the heading
                    // flag is added on top of it.
                    super.onInitializeAccessibilityNodeInfo(host, clonedInfo);
                    clonedInfo.setHeading(true);
                }
            });
        }

        // Making the view focusable lets screen readers stop on the heading while navigating, on
        // every API level.
        view.setFocusable(true);
    }

    /**
     * Generate description string for latest message (and unread message count, if any) of a conversation
     *
     * @param context             Application context
     * @param latestMessage       Latest message in conversation
     * @param userName            Title of the conversation
     * @param messageText         Text shown for the latest message
     * @param unreadMessageCount  The number of unread messages
     * @return The generated string
     */
    @NonNull
    public static String generateLatestMessageDescriptionString(@NonNull final Context context,
                                                                final @NonNull Message latestMessage,
                                                                final @NonNull String userName,
                                                                final @NonNull String messageText,
                                                                final int unreadMessageCount) {
        // A count of zero gives an empty string, so that placeholder adds nothing. Otherwise the
        // plural resource picks the form for the count, for example 1 unread versus 3 unread.
        String unreadMessageString = unreadMessageCount == 0 ? "" :
                context.getResources().getQuantityString(R.plurals.com_kbm_UNREAD_TEMP_TEXT, unreadMessageCount, unreadMessageCount);

        // Medium date and time styles in the default locale, used on the message creation time.
        DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
        String time = formatter.format(latestMessage.getCreatedAtTime());

        boolean isListItemFromCurrentAuthor = latestMessage.isTypeOutbox();

        // Text that is null, empty or only whitespace takes this branch, where the wording comes
        // from the attachment or rich type because the text alone would say nothing.
        if (TextUtils.isEmpty(messageText) || messageText.trim().isEmpty()) {
            // Sent formats take four arguments and received formats take five, with the author
            // name inserted before the time. The argument order must match each string resource.
            if (latestMessage.isTypeImage())
                return isListItemFromCurrentAuthor ? String.format(context.getString(R.string.com_kbm_conversation_list_sent_message_image), userName, unreadMessageString, messageText, time) :
                        String.format(context.getString(R.string.com_kbm_conversation_list_received_message_image), userName, unreadMessageString, messageText, latestMessage.getAuthorName(), time);
            else if (latestMessage.isTypeAudio())
                return isListItemFromCurrentAuthor ? String.format(context.getString(R.string.com_kbm_conversation_list_sent_message_voice), userName, unreadMessageString, messageText, time) :
                        String.format(context.getString(R.string.com_kbm_conversation_list_received_message_voice), userName, unreadMessageString, messageText, latestMessage.getAuthorName(), time);
            else if (latestMessage.isTypeVideo())
                return isListItemFromCurrentAuthor ? String.format(context.getString(R.string.com_kbm_conversation_list_sent_message_video), userName, unreadMessageString, messageText, time) :
                        String.format(context.getString(R.string.com_kbm_conversation_list_received_message_video), userName, unreadMessageString, messageText, latestMessage.getAuthorName(), time);
            else if (latestMessage.isNormalAttachment())
                return isListItemFromCurrentAuthor ? String.format(context.getString(R.string.com_kbm_conversation_list_sent_message_document), userName, unreadMessageString, messageText, time) :
                        String.format(context.getString(R.string.com_kbm_conversation_list_received_message_document), userName, unreadMessageString, messageText, latestMessage.getAuthorName(), time);
            else if (latestMessage.isRichMessage()) {
                // Rich types are described with received-style formats that include the author
                // name. Type 3 is split further by whether the message is a secure form.
                switch (KBMRichMessage.getRichMessageType(latestMessage)) {
                    case 0:
                        return String.format(context.getString(R.string.com_kbm_conversation_list_received_message_text), userName, unreadMessageString, messageText, latestMessage.getAuthorName(), time);
                    case 10:
                        return String.format(context.getString(R.string.com_kbm_conversation_list_received_message_cards), userName, unreadMessageString, messageText, latestMessage.getAuthorName(), time);
                    case 6:
                        return String.format(context.getString(R.string.com_kbm_conversation_list_received_message_quick_reply), userName, unreadMessageString, messageText, latestMessage.getAuthorName(), time);
                    case 3:
                        boolean isSecuredForm = KBMRichMessage.isSecureForm(latestMessage);
                        if (isSecuredForm) {
                            return String.format(context.getString(R.string.com_kbm_conversation_list_received_message_form), userName, unreadMessageString, messageText, latestMessage.getAuthorName(), time);
                        } else {
                            return String.format(context.getString(R.string.com_kbm_conversation_list_received_message_button), userName, unreadMessageString, messageText, latestMessage.getAuthorName(), time);
                        }
                    case 9:
                        return String.format(context.getString(R.string.com_kbm_conversation_list_received_message_image), userName, unreadMessageString, messageText, latestMessage.getAuthorName(), time);
                    case 12:
                        return String.format(context.getString(R.string.com_kbm_conversation_list_received_dropdown_message), userName, unreadMessageString, messageText, latestMessage.getAuthorName(), time);
                    case 13:
                        // Type 13 reads the payload metadata as JSON. A known notification type
                        // picks its own wording, and a null payload or any other type falls
                        // through the inner switch to the generic system-notification wording.
                        SystemMessagePayloadObject systemMessagePayload = (SystemMessagePayloadObject) GsonUtils.getObjectFromJson(latestMessage.getMetaDataValueForKey("payload"), SystemMessagePayloadObject.class);
                        if (systemMessagePayload != null) {
                            switch (systemMessagePayload.getType()) {
                                case NOTIFICATION_DANGER:
                                    return String.format(context.getString(R.string.com_kbm_conversation_list_system_notification_danger_accessibility_text), userName, unreadMessageString, messageText, time);
                                case NOTIFICATION_INFO:
                                    return String.format(context.getString(R.string.com_kbm_conversation_list_system_notification_information_accessibility_text), userName, unreadMessageString, messageText, time);
                                case NOTIFICATION_WARNING:
                                    return String.format(context.getString(R.string.com_kbm_conversation_list_system_notification_warning_accessibility_text), userName, unreadMessageString, messageText, time);
                                case NOTIFICATION_SUCCESS:
                                    return String.format(context.getString(R.string.com_kbm_conversation_list_system_notification_success_accessibility_text), userName, unreadMessageString, messageText, time);
                            }
                        }
                        return String.format(context.getString(R.string.com_kbm_conversation_list_system_notification_message_accessibility_text), userName, unreadMessageString, messageText, time);
                }
            }

            // Reached for blank text that matches none of the types above, and for rich types not
            // listed in the switch. It uses the sent-text format with four arguments, whatever the
            // direction.
            return String.format(context.getString(R.string.com_kbm_conversation_list_sent_message_text), userName, unreadMessageString, messageText, time);

        } else {
            // Link wording is used only when the link-preview boolean resource is on and the
            // message is a URL message. Otherwise a URL message is described as ordinary text or
            // location.
            if (context.getResources().getBoolean(R.bool.showLinkPreview) && latestMessage.isTypeUrl()) {
                return isListItemFromCurrentAuthor ? String.format(context.getString(R.string.com_kbm_conversation_list_sent_message_links), userName, unreadMessageString, messageText, time) :
                        String.format(context.getString(R.string.com_kbm_conversation_list_received_message_links), userName, unreadMessageString, messageText, latestMessage.getAuthorName(), time);
            } else {
                // Location is checked only in the non-blank branch, so a location message with
                // blank text takes the earlier blank-text path.
                if (latestMessage.isLocationMessage()) {
                    return isListItemFromCurrentAuthor ? String.format(context.getString(R.string.com_kbm_conversation_list_sent_message_location), userName, unreadMessageString, messageText, time) :
                            String.format(context.getString(R.string.com_kbm_conversation_list_received_message_location), userName, unreadMessageString, messageText, latestMessage.getAuthorName(), time);
                } else {
                    // The default for non-blank text is the sent or received text wording, chosen
                    // by direction.
                    return isListItemFromCurrentAuthor ? String.format(context.getString(R.string.com_kbm_conversation_list_sent_message_text), userName, unreadMessageString, messageText, time) :
                            String.format(context.getString(R.string.com_kbm_conversation_list_received_message_text), userName, unreadMessageString, messageText, latestMessage.getAuthorName(), time);
                }
            }
        }
    }
}
