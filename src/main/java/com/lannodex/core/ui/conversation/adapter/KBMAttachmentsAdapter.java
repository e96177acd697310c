/*
 * Lists attachment options as plain TextViews built in code, each with a label and a leading icon.
 * The label list sets the order. textMap turns a label into a key, iconMap turns that key into an
 * icon, and a tap passes the key to the attachment type listener.
 */
package com.lannodex.core.ui.conversation.adapter;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lannodex.core.ui.R;
import com.lannodex.core.ui.uilistener.KBMAttachmentTypeClickListener;

import java.util.List;
import java.util.Map;

public class KBMAttachmentsAdapter extends RecyclerView.Adapter<KBMAttachmentsAdapter.KBMAttachmentsHolder> {

    FragmentActivity context;
    List<String> list;
    Map<String, String> textMap;
    Map<String, Drawable> iconMap;
    private KBMAttachmentTypeClickListener attachmentTypeClickListener;

    public KBMAttachmentsAdapter(FragmentActivity context, Map<String, String> attachmentsText, Map<String, Drawable> iconMap, List<String> attachments, KBMAttachmentTypeClickListener attachmentTypeClickListener) {
        this.context = context;
        this.iconMap = iconMap;
        this.textMap = attachmentsText;
        this.list = attachments;
        this.attachmentTypeClickListener = attachmentTypeClickListener;
    }

    @NonNull
    @Override
    public KBMAttachmentsHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // There is no XML layout; the holder styles this TextView itself.
        TextView attachmentItemView = new TextView(context);
        return new KBMAttachmentsHolder(attachmentItemView);
    }

    @Override
    public void onBindViewHolder(@NonNull KBMAttachmentsHolder holder, int position) {
        // A label missing from textMap gives a null key, which yields no icon and passes null to
        // the listener on tap.
        String textToDisplay = list.get(position);
        String key = textMap.get(textToDisplay);
        Drawable drawable = iconMap.get(key);
        holder.attachmentText.setText(textToDisplay);
        // The drawable goes on the start side at its own size; a null drawable clears any icon
        // left by a recycled view.
        holder.attachmentText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        holder.attachmentText.setOnClickListener(view -> {
            attachmentTypeClickListener.onAttachmentOptionClicked(key);
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public static class KBMAttachmentsHolder extends RecyclerView.ViewHolder  {

        TextView attachmentText;

        /**
         * Sets layout, text and spacing once per created view, so each bind only needs to change
         * the text, icon and click handler.
         */
        public KBMAttachmentsHolder(TextView itemView) {
            super(itemView);
            attachmentText = itemView;
            attachmentText.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // Text size is in scaled pixels, while the padding values below are raw pixels and do
            // not scale with screen density.
            attachmentText.setTextSize(18);
            attachmentText.setGravity(Gravity.START);
            attachmentText.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.attachments_icon_and_text_color));
            attachmentText.setPadding(32, 16, 16, 16);
            attachmentText.setCompoundDrawablePadding(64);

        }
    }
}
