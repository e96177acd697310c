/*
 * Shows emoji strings in a RecyclerView and reports the tapped string to a click listener. When no
 * list is supplied, or after reloadData, the list is read from KBMEmojiRecentsManager on demand,
 * so the recent emojis stay in step with preferences. Each item is stored as an HTML character
 * reference that is decoded with Html.fromHtml and then passed through EmojiCompat before display.
 */
package com.lannodex.core.ui.emoji;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.emoji.text.EmojiCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lannodex.core.ui.R;

import java.util.List;

public class KBMEmojiAdapter extends RecyclerView.Adapter<KBMEmojiAdapter.EmojiHolder> {

    Context context;
    KBMEmojiClickListener emojiClickListener;
    List<String> emojis;

    /**
     * A null list means recents mode: the current recents are loaded at once, and reloadData later
     * clears the list so it is read again.
     */
    public KBMEmojiAdapter(Context context, List<String> emojis, KBMEmojiClickListener emojiClickListener) {
        if (emojis == null) {
            this.emojis = KBMEmojiRecentsManager.getInstance(context).getAllRecentEmojisInList();
        }
        else {
            this.emojis = emojis;
        }
        this.context = context;
        this.emojiClickListener = emojiClickListener;
    }

    @NonNull
    @Override
    public KBMEmojiAdapter.EmojiHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new EmojiHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.kbm_emoji_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull EmojiHolder holder, int position) {
        // Refills the list after reloadData cleared it, so binding never works against a null
        // list.
        if (emojis == null) {
            emojis = KBMEmojiRecentsManager.getInstance(context).getAllRecentEmojisInList();
        }
        // Text is set only from the EmojiCompat init callback, so nothing is shown until
        // EmojiCompat has initialized, and on failure the item keeps whatever text it had; the
        // emoji is read at bind time, as the list may be cleared or the holder recycled before
        // the callback runs.
        String emojiHtml = emojis.get(position);
        EmojiCompat.get().registerInitCallback(new EmojiCompat.InitCallback() {
            @Override
            public void onInitialized() {
                super.onInitialized();
                CharSequence emoji = EmojiCompat.get().process(Html.fromHtml(emojiHtml));
                holder.emojiTextView.setText(emoji);
            }

            @Override
            public void onFailed(@Nullable Throwable throwable) {
                super.onFailed(throwable);
            }
        });
    }

    @Override
    public int getItemCount() {
        // While the list is cleared, the count comes from a fresh read of preferences without
        // caching it; the next bind stores the list.
        if (emojis == null) {
            return KBMEmojiRecentsManager.getInstance(context).getAllRecentEmojisInList().size();
        }
        return emojis.size();
    }

    /**
     * Non-static so the click handler can reach the adapter's list and listener.
     */
    public class EmojiHolder extends RecyclerView.ViewHolder {

        TextView emojiTextView;

        public EmojiHolder(@NonNull View itemView) {
            super(itemView);
            emojiTextView = itemView.findViewById(R.id.emojiTextView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener receives the raw stored string in character-reference form, not
                    // the decoded emoji.
                    emojiClickListener.onEmojiClicked(emojis.get(getAdapterPosition()));
                }
            });

        }
    }

    /**
     * Clearing the list forces getItemCount and onBindViewHolder to reread recents after the
     * change notification.
     */
    public void reloadData() {
        emojis = null;
        notifyDataSetChanged();
    }

}
