/*
 * Supplies a RecyclerView with exactly one header row holding a headline and a subheadline, and
 * hides either one when its text is blank. The constructor loads customization settings from the
 * stored settings JSON, falling back to a default instance, and keeps the widget repository.
 * onCreateViewHolder inflates kbm_header_layout into a HeaderViewHolder. onBindViewHolder reads
 * the repository and string resources on every bind, so repository changes show up the next time
 * the row is bound.
 */
package com.lannodex.core.ui.conversation.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lannodex.commons.LannoDexService;
import com.lannodex.commons.file.FileUtils;
import com.lannodex.commons.json.GsonUtils;
import com.lannodex.core.ui.KBMCustomizationSettings;
import com.lannodex.core.ui.R;
import com.lannodex.core.ui.uikit.message.TextContentUI;
import com.lannodex.core.widget.WidgetLocalRepository;

public class ConversationHeaderAdapter extends RecyclerView.Adapter {

    /**
     * Public, static and not final, so every instance's getItemCount reads this one value and
     * changing it alters all header adapters at once.
     */
    public static int CONVERSATION_HEADER_ITEM_COUNT = 1;

    private WidgetLocalRepository widgetLocalRepository;
    private KBMCustomizationSettings customizationSettings;
    private Context context;

    public ConversationHeaderAdapter(Context context) {
        this.context = context;
        String json = FileUtils.loadSettingsJsonFile(LannoDexService.getContext(context));
        // An empty or missing settings file yields a default KBMCustomizationSettings instead of
        // leaving the field null.
        if (!TextUtils.isEmpty(json)) {
            customizationSettings = (KBMCustomizationSettings) GsonUtils.getObjectFromJson(json, KBMCustomizationSettings.class);
        } else {
            customizationSettings = new KBMCustomizationSettings();
        }
        widgetLocalRepository = WidgetLocalRepository.getInstance(context);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) return null;
        View itemView = inflater.inflate(R.layout.kbm_header_layout, parent, false);
        return new HeaderViewHolder(itemView);
    }

    @SuppressLint("StringFormatInvalid")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;

        // Starts blank so that, with no widget id or with a fixed intro pane, the check below
        // falls through to the default header string.
        String headerText = "";

        // The widget's introduction text is used only when the intro pane isn't fixed
        if (!TextUtils.isEmpty(widgetLocalRepository.getWidgetId()) && !widgetLocalRepository.isIntroPaneFixed()) {
            headerText = widgetLocalRepository.getIntroductionText();
        }

        // Whitespace-only intro text is swapped for the default; for example, an introduction text
        // of three spaces trims to empty and com_kbm_header_text is shown instead. A null intro
        // text skips this check and the headline is hidden below.
        if (headerText != null && TextUtils.isEmpty(headerText.trim())) {
            headerText = context.getString(R.string.com_kbm_header_text);
        }

        TextView textView = headerViewHolder.headerText;
        TextView subHeaderText = headerViewHolder.subHeaderText;
        // The subheadline always comes from a string resource, so leaving that resource blank is
        // what hides it.
        String subHeaderTextString = context.getString(R.string.com_kbm_sub_header_text);

        TextContentUI.Settings textContentUISettings = new TextContentUI.Settings();

        if (headerText != null && !TextUtils.isEmpty(headerText.trim())) {
            textView.setVisibility(View.VISIBLE);
            textContentUISettings.setupHeaderContentInteractions(textView, context, headerText, context.getResources().getDrawable(R.drawable.header_drawable), context.getString(R.string.com_kbm_header_url));
        } else {
            textView.setVisibility(View.GONE);
        }

        if (subHeaderTextString != null && !TextUtils.isEmpty(subHeaderTextString.trim())) {
            subHeaderText.setVisibility(View.VISIBLE);
            textContentUISettings.setupHeaderContentInteractions(subHeaderText, context, subHeaderTextString, context.getResources().getDrawable(R.drawable.sub_header_drawable), context.getString(R.string.com_kbm_sub_header_url));
        } else {
            subHeaderText.setVisibility(View.GONE);
        }


    }

    @Override
    public int getItemCount() {
        return CONVERSATION_HEADER_ITEM_COUNT;
    }

    /**
     * Caches the two TextViews found by id in the inflated header layout so each bind avoids
     * repeating the lookups.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView headerText;
        TextView subHeaderText;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            headerText = itemView.findViewById(R.id.header_text);
            subHeaderText = itemView.findViewById(R.id.sub_header_text);
        }
    }

}
