/*
 * Draws a rich message (metadata contentType "300") into the bubble's rich layout: buttons (3) and
 * quick replies (6) as MaterialButtons, images (9) as KBMImageViews with captions, cards (10) side by
 * side in a horizontal RecyclerView (each a PeekConstraintLayout, so the next one peeks in), and a
 * dropdown (12) in the Spinner under spinnerRoot, which shows the answered choice once disabled. A
 * tap goes through RichMessageActionProcessor: a link opens (its action data is the Bundle that
 * KBMWebView reads: "linkUrl", and "fromTrustedSource" from the payload), a reply carries the metadata (suggestedReplyToId, ...ButtonIndex, ...CardIndex,
 * isDropdownReply, dropdownReplyToId, dropdownReplyIndex) that DetailedConversationAdapterV2 reads back to collapse an
 * answered message.
 */
package com.lannodex.core.ui.conversation.richmessaging;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.lannodex.commons.commons.core.utils.Utils;
import com.lannodex.commons.json.GsonUtils;
import com.lannodex.core.api.conversation.CitationsObject;
import com.lannodex.core.api.conversation.Message;
import com.lannodex.core.ui.DimensionsUtils;
import com.lannodex.core.ui.R;
import com.lannodex.core.ui.conversation.adapter.DropdownMessageAdapter;
import com.lannodex.core.ui.conversation.adapter.DropdownMessagePayloadObject;
import com.lannodex.core.ui.conversation.richmessaging.callbacks.KBMRichMessageListener;
import com.lannodex.core.ui.conversation.richmessaging.models.KBMRichMessageModel;
import com.lannodex.core.ui.conversation.richmessaging.models.KBMRichMessageModel.KBMPayloadModel;
import com.lannodex.core.ui.conversation.richmessaging.views.KBMLinkPreview;
import com.lannodex.core.ui.uikit.KBMImageView;
import com.lannodex.core.ui.uikit.PeekConstraintLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the views for one rich message each time createRichMessage is called, using the listener,
 * the reply metadata and the disabled flag given here. Nothing is drawn by the constructor.
 */
public class KBMRichMessage {
    private final Context context;
    private final LinearLayout richMessageLayout;
    private final Message message;
    private final KBMRichMessageListener listener;
    /**
     * Metadata of the reply that already answered this message. It is read only to restore the
     * chosen dropdown index under the key "dropdownReplyIndex", which is the key showDropdown
     * writes.
     */
    private final Map<String, String> replyMetadata;
    /**
     * Holds the Spinner with id rich_message_spinner. Only the dropdown template uses it, and it
     * is hidden when the payload cannot be read.
     */
    private final LinearLayout spinnerRoot;
    /**
     * When true, the dropdown shows the answered choice and cannot be changed. The other templates
     * ignore this flag.
     */
    private final boolean disabled;

    public KBMRichMessage(Context context, LinearLayout richMessageLayout, Message message, KBMRichMessageListener listener,
                          Map<String, String> replyMetadata, LinearLayout spinnerRoot, boolean disabled) {
        this.context = context;
        this.richMessageLayout = richMessageLayout;
        this.message = message;
        this.listener = listener;
        this.replyMetadata = replyMetadata;
        this.spinnerRoot = spinnerRoot;
        this.disabled = disabled;
    }

    public void createRichMessage(boolean renderCitations) {
        // The old children are cleared first, so a second call on the same layout replaces the
        // views instead of adding to them.
        richMessageLayout.removeAllViews();
        richMessageLayout.setOrientation(LinearLayout.VERTICAL);
        KBMRichMessageModel model = getModel(message);
        int templateId = getTemplateId(model);
        // A dropdown is drawn into spinnerRoot and never into richMessageLayout. Every other known
        // template reads its payload as a JSON array of items.
        if (templateId == 12) {
            showDropdown(model.getPayload());
        } else if (templateId != -1) {
            // A payload that does not parse as an array gives null, so the loop and the card row
            // are both skipped and the layout stays empty.
            KBMPayloadModel[] items = (KBMPayloadModel[]) GsonUtils.getObjectFromJson(model.getPayload(), KBMPayloadModel[].class);
            for (int i = 0; items != null && i < items.length; i++) {
                if (templateId == 3 || templateId == 6) {
                    addButton(richMessageLayout, items[i], i, -1, templateId);
                } else if (templateId == 9) {
                    // For images, url is preferred over imageUrl. An item with neither adds only
                    // its caption.
                    addImage(items[i].getUrl() != null ? items[i].getUrl() : items[i].getImageUrl());
                    addText(items[i].getCaption(), false);
                }
            }
            // Cards are drawn after the loop because the loop has no branch for template 10. Other
            // ids, such as 13, draw nothing here.
            if (templateId == 10 && items != null) {
                addCards(items);
            }
        }
        // Citations are drawn after the template views, so they always sit at the bottom of the
        // layout.
        if (renderCitations && message.hasCitations()) {
            addCitations(message.getCitation());
        }
    }

    private void addButton(LinearLayout parent, KBMPayloadModel item, int buttonIndex, int cardIndex, int templateId) {
        MaterialButton button = new MaterialButton(context);
        button.setAllCaps(false);
        // The label prefers title, but the reply text prefers message. For example, an item with
        // title "Yes" and message "yes_please" shows "Yes" and sends "yes_please".
        button.setText(!TextUtils.isEmpty(item.getTitle()) ? item.getTitle() : item.getMessage());
        RichButtonStyleDelegateHelper.applyStyle(button, message, templateId);
        button.setOnClickListener(v -> {
            // An item only opens a link when its type is ACTION_LINK and its url is not empty. A
            // link item without a url falls through and is sent as a quick reply.
            if (RichMessageActionProcessor.ACTION_LINK.equals(item.getType()) && !TextUtils.isEmpty(item.getUrl())) {
                Bundle link = new Bundle();
                link.putString("linkUrl", item.getUrl());
                link.putBoolean("fromTrustedSource", item.isFromTrustedSource());
                RichMessageActionProcessor.process(context, RichMessageActionProcessor.ACTION_LINK, message, link, null, listener);
                return;
            }
            Map<String, String> metadata = new HashMap<>();
            metadata.put("suggestedReplyToId", message.getKeyString());
            // The button index counts within its own parent. Top-level buttons pass cardIndex -1
            // and leave out the card key. The second button on the third card sends ButtonIndex
            // "1" and CardIndex "2".
            metadata.put("suggestedReplyToButtonIndex", String.valueOf(buttonIndex));
            if (cardIndex >= 0) {
                metadata.put("suggestedReplyToCardIndex", String.valueOf(cardIndex));
            }
            String text = !TextUtils.isEmpty(item.getMessage()) ? item.getMessage() : item.getTitle();
            RichMessageActionProcessor.process(context, RichMessageActionProcessor.ACTION_QUICK_REPLY, message, text, metadata, listener);
        });
        parent.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private void addCards(KBMPayloadModel[] cards) {
        RecyclerView row = new RecyclerView(context);
        // The cards sit in one horizontal row, and each item is wrapped in a PeekConstraintLayout.
        row.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        row.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                PeekConstraintLayout peek = new PeekConstraintLayout(context);
                peek.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                return new RecyclerView.ViewHolder(peek) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((ViewGroup) holder.itemView).removeAllViews();
                ((ViewGroup) holder.itemView).addView(newCard(cards[position], position),
                        new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
            }

            @Override
            public int getItemCount() {
                // The count is the array length, so an empty array gives an empty row.
                return cards.length;
            }
        });
        richMessageLayout.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private View newCard(KBMPayloadModel card, int cardIndex) {
        LinearLayout cardLayout = new LinearLayout(context);
        cardLayout.setOrientation(LinearLayout.VERTICAL);
        // The padding is 8dp, converted to pixels for the current screen density.
        int padding = (int) DimensionsUtils.convertDpToPixel(8);
        cardLayout.setPadding(padding, padding, padding, padding);
        if (!TextUtils.isEmpty(card.getImageUrl())) {
            cardLayout.addView(newImageView(card.getImageUrl()));
        }
        // The title and description views are always added. newTextView hides them when their text
        // is empty, so they take no space.
        cardLayout.addView(newTextView(card.getTitle(), true));
        cardLayout.addView(newTextView(card.getDescription(), false));
        List<KBMPayloadModel> buttons = card.getButtons();
        for (int i = 0; buttons != null && i < buttons.size(); i++) {
            // Card buttons are styled with template id 10, so a style delegate can tell them apart
            // from buttons of templates 3 and 6.
            addButton(cardLayout, buttons.get(i), i, cardIndex, 10);
        }
        return cardLayout;
    }

    private void addImage(String url) {
        if (!TextUtils.isEmpty(url)) {
            richMessageLayout.addView(newImageView(url));
        }
    }

    private void addText(String text, boolean bold) {
        richMessageLayout.addView(newTextView(text, bold));
    }

    private ImageView newImageView(String url) {
        KBMImageView imageView = new KBMImageView(context);
        imageView.setAdjustViewBounds(true);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // If the context is not valid for Glide, the image view is still returned and added but
        // stays blank.
        if (Utils.isValidContextForGlide(context)) {
            Glide.with(context).load(url).into(imageView);
        }
        return imageView;
    }

    private TextView newTextView(String text, boolean bold) {
        TextView textView = new TextView(context);
        textView.setText(text);
        // Text that is null or empty becomes GONE rather than an empty line.
        textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        if (bold) {
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        }
        return textView;
    }

    private void addCitations(CitationsObject citations) {
        // A missing citations object or a null list draws nothing, not even the header.
        if (citations == null || citations.getCitations() == null) {
            return;
        }
        addText(citations.getHeader(), true);
        for (CitationsObject.Citations citation : citations.getCitations()) {
            TextView link = newTextView(citation.getLinkText(), false);
            link.setPaintFlags(link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            // Each citation opens its own linkUrl through KBMLinkPreview and does not go through
            // the rich-message listener.
            link.setOnClickListener(v -> KBMLinkPreview.OpenLinkTask.openUrl(context, citation.getLinkUrl()));
            richMessageLayout.addView(link);
        }
    }

    private void showDropdown(String payload) {
        DropdownMessagePayloadObject payloadObject = (DropdownMessagePayloadObject) GsonUtils.getObjectFromJson(payload, DropdownMessagePayloadObject.class);
        Spinner spinner = spinnerRoot.findViewById(R.id.rich_message_spinner);
        // A payload that cannot be parsed, or a root without the spinner, hides the whole dropdown
        // area.
        if (payloadObject == null || spinner == null) {
            spinnerRoot.setVisibility(View.GONE);
            return;
        }
        spinnerRoot.setVisibility(View.VISIBLE);
        DropdownMessageAdapter adapter = new DropdownMessageAdapter(context, payloadObject.getOptions(), spinner);
        if (disabled) {
            adapter.setDisabled();
            // The index restored here is the one written under "dropdownReplyIndex" by the
            // selection handler below. With no reply metadata the disabled spinner keeps its
            // default position.
            String chosen = replyMetadata != null ? replyMetadata.get("dropdownReplyIndex") : null;
            if (chosen != null) {
                adapter.setSelectedPosition(Integer.parseInt(chosen));
            }
        }
        spinner.setAdapter(adapter);
        // Disabling the spinner blocks taps. The isDisabled check in the listener also ignores
        // selections made from code.
        spinner.setEnabled(!disabled);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the placeholder, which the spinner also reports when it is laid out.
                if (position == 0 || adapter.isDisabled) {
                    return;
                }
                adapter.setSelectedPosition(position);
                DropdownMessagePayloadObject.DropdownMessageOptionsObject option = adapter.getItem(position);
                Map<String, String> metadata = new HashMap<>();
                // Postback values of any type are turned into strings. They are copied before the
                // dropdown keys, so a postback key with the same name is overwritten.
                for (Map.Entry<String, Object> entry : option.getPostbackMetadata().entrySet()) {
                    metadata.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
                metadata.put("isDropdownReply", "true");
                metadata.put("dropdownReplyToId", message.getKeyString());
                metadata.put("dropdownReplyIndex", String.valueOf(position));
                // The sent text is the option's value, or its display text when there is no value.
                String value = option.getValue() != null ? option.getValue() : option.getDisplayText();
                RichMessageActionProcessor.process(context, RichMessageActionProcessor.ACTION_DROPDOWN, message, value, metadata, listener);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Nullable
    private static KBMRichMessageModel getModel(@Nullable Message message) {
        // Only messages whose metadata has contentType "300" have a model. Everything else gives
        // null, which getTemplateId turns into -1.
        if (message == null || message.getMetadata() == null || !"300".equals(message.getMetadata().get("contentType"))) {
            return null;
        }
        // The metadata map is turned into JSON and read back as the model, so the model's fields
        // come straight from the metadata keys, such as templateId and payload.
        return (KBMRichMessageModel) GsonUtils.getObjectFromJson(GsonUtils.getJsonFromObject(message.getMetadata(), Map.class), KBMRichMessageModel.class);
    }

    /**
     * The template id of a rich message's model, -1 for anything else.
     */
    private static int getTemplateId(@Nullable KBMRichMessageModel model) {
        return model == null || model.getTemplateId() == null ? -1 : model.getTemplateId();
    }

    public static boolean isDropdownType(@Nullable Message message) {
        // Each of these checks parses the metadata again on every call; none of them keeps the
        // result.
        return getTemplateId(getModel(message)) == 12;
    }

    public static boolean isQuickReplyType(@Nullable Message message) {
        return getTemplateId(getModel(message)) == 6;
    }

    public static boolean isCardType(@Nullable Message message) {
        return getTemplateId(getModel(message)) == 10;
    }

    /**
     * 3 buttons or form, 6 quick replies, 9 image, 10 cards, 12 dropdown, 13 system message, else 0
     * (shown as text).
     */
    public static int getRichMessageType(@Nullable Message message) {
        int templateId = getTemplateId(getModel(message));
        switch (templateId) {
            case 3:
            case 6:
            case 9:
            case 10:
            case 12:
            case 13:
                return templateId;
            default:
                return 0;
        }
    }

    public static boolean isSecureForm(@Nullable Message message) {
        KBMRichMessageModel model = getModel(message);
        // The && stops early when the template is not 3, so isSecureForm is only called when
        // getModel returned a model.
        return getTemplateId(model) == 3 && model.isSecureForm();
    }
}
