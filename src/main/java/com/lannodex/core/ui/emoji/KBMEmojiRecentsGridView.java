/*
 * Builds an eight-column grid of recently used emojis on the shared panel layout, backed by a
 * KBMEmojiAdapter in recents mode. reloadData records a newly used emoji in KBMEmojiRecentsManager
 * and then makes the adapter reread the stored recents.
 */
package com.lannodex.core.ui.emoji;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lannodex.core.ui.R;

public class KBMEmojiRecentsGridView extends KBMEmojiCommons {

    KBMEmojiAdapter emojiAdapter;
    RecyclerView gridView;

    public KBMEmojiRecentsGridView(Context context,  KBMEmojiClickListener clickListener) {
        super(context);
        // Passing null makes the adapter read its items from the recents store.
        emojiAdapter = new KBMEmojiAdapter(rootView.getContext(), null, clickListener);
        gridView = rootView.findViewById(R.id.emoji_list);
        gridView.setLayoutManager(new GridLayoutManager(context, 8));
        gridView.addItemDecoration(new SpacesItemDecoration(4));
        gridView.setAdapter(emojiAdapter);
    }

    /**
     * The emoji must be saved before the adapter reloads, because the reload reads the stored set;
     * reversing the two calls would show the old recents.
     */
    public void reloadData(CharSequence emoji) {
        KBMEmojiRecentsManager.getInstance(rootView.getContext()).addEmojiToRecents(emoji.toString());
        emojiAdapter.reloadData();
    }
}
