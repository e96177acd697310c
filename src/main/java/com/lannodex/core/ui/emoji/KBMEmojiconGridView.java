/*
 * Lays out a list of emoji strings as an eight-column grid inside the inherited root view, with
 * clicks passed to the given listener.
 */
package com.lannodex.core.ui.emoji;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lannodex.core.ui.R;

import java.util.List;

public class KBMEmojiconGridView extends KBMEmojiCommons {

    public KBMEmojiconGridView(Context context, List<String> emojicons, KBMEmojiClickListener emojiClickListener) {
        super(context);
        RecyclerView gridView = rootView.findViewById(R.id.emoji_list);
        // Eight emoji per row.
        gridView.setLayoutManager(new GridLayoutManager(context, 8));
        KBMEmojiAdapter emojiAdapter = new KBMEmojiAdapter(rootView.getContext(), emojicons, emojiClickListener);
        // Spacing of 4 is passed to SpacesItemDecoration for the gaps between grid cells.
        SpacesItemDecoration itemDecoration = new SpacesItemDecoration(4);
        gridView.addItemDecoration(itemDecoration);
        gridView.setAdapter(emojiAdapter);
    }
}
