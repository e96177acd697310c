/*
 * Keeps the recently used emojis and a page index in one private SharedPreferences file behind a
 * lazily created process-wide instance. Recents are stored as a string set, so adding a repeat
 * emoji changes nothing and reading them back gives no particular order, not recency. Writes use
 * commit, so each call blocks until the file is written.
 */
package com.lannodex.core.ui.emoji;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class KBMEmojiRecentsManager {

    private static final String PREFERENCE_NAME = "emojicon";
    private static final String PREF_RECENTS = "recent_emojis";
    private static final String PREF_PAGE = "recent_page";

    private static final Object LOCK = new Object();
    private static volatile KBMEmojiRecentsManager sInstance;
    /**
     * Always the application context, so the singleton does not hold on to an Activity.
     */
    private Context mContext;

    private KBMEmojiRecentsManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public void addEmojiToRecents(String emojiCode) {
        // The set from getStringSet must not be modified in place, so it is copied into a new
        // HashSet before the new code is added.
        Set<String> recentEmojiSet = getPreferences().getStringSet(PREF_RECENTS, null);
        Set<String> newEmoji = new HashSet<>();
        if(recentEmojiSet!=null) {
            newEmoji = new HashSet<>(recentEmojiSet);
        }
        newEmoji.add(emojiCode);
        getPreferences().edit().putStringSet(PREF_RECENTS,newEmoji).commit();
    }

    /**
     * Returns a new list each call, empty when nothing has been stored; its order follows the
     * set's iteration, not when items were added.
     */
    public List<String> getAllRecentEmojisInList(){
        Set<String> recentEmoji = getPreferences().getStringSet(PREF_RECENTS, null);
        List<String> mainList = new ArrayList<>();
        if(recentEmoji!=null) {
            mainList.addAll(recentEmoji);
        }
        return mainList;
    }

    /**
     * Defaults to 0 when no page has been saved.
     */
    public int getRecentPage() {
        return getPreferences().getInt(PREF_PAGE, 0);
    }

    public void setRecentPage(int page) {
        getPreferences().edit().putInt(PREF_PAGE, page).commit();
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Double-checked locking on a volatile field creates the instance once; later calls ignore
     * their context and reuse the first one's application context.
     */
    public static KBMEmojiRecentsManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (LOCK) {
                if (sInstance == null) {
                    sInstance = new KBMEmojiRecentsManager(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Clears the whole preferences file, so the saved page index is reset along with the recents.
     */
    public void clearAllRecents(){
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
    }
}
