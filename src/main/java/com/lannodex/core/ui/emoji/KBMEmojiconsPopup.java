/*
 * The emoji picker: a popup at the bottom of rootView, as tall as the soft keyboard it covers, with
 * category tabs, a backspace button and a pager holding the recents page and the seven
 * KBMEmojiUtils categories; it opens on the page last shown. setSizeForSoftKeyboard watches
 * rootView's layout for the keyboard opening and closing. When no soft keyboard opens (a hardware
 * keyboard, say), a pending show still happens after a short wait, and rootView is padded at the
 * bottom so that the popup covers none of it.
 */
package com.lannodex.core.ui.emoji;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lannodex.core.ui.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class KBMEmojiconsPopup extends PopupWindow {

    private static final long KEYBOARD_WAIT_MS = 500;
    // Tab labels: recents, people, nature, food, activity, travel, objects, symbols.
    private static final int[] TAB_GLYPHS = {0x1F553, 0x1F600, 0x1F338, 0x1F354, 0x26BD, 0x1F697, 0x1F4A1, 0x2764};

    EmojisPagerAdapter mEmojisAdapter;
    private final View rootView;
    private boolean keyBoardOpen;
    private boolean pendingOpen;
    // Bottom padding this popup has added to rootView.
    private int paddedBy;
    private OnSoftKeyboardOpenCloseListener onSoftKeyboardOpenCloseListener;
    private OnEmojiconBackspaceClickedListener onEmojiconBackspaceClickedListener;
    private final Runnable showWithoutKeyboard = () -> {
        if (pendingOpen) showAtBottom();
    };

    public KBMEmojiconsPopup(View rootView, Context context, KBMEmojiClickListener emojiClickListener) {
        super(context);
        this.rootView = rootView;
        View view = LayoutInflater.from(context).inflate(R.layout.kbm_emoji_popup, null);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // Used until the keyboard's own height is known.
        setHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, context.getResources().getDisplayMetrics()));
        setBackgroundDrawable(null);
        // Lets the popup lie over the soft keyboard instead of being pushed above it.
        setInputMethodMode(INPUT_METHOD_NOT_NEEDED);

        mEmojisAdapter = new EmojisPagerAdapter(context, emojiClickListener);
        ViewPager pager = view.findViewById(R.id.emoji_pager);
        pager.setAdapter(mEmojisAdapter);
        LinearLayout tabs = view.findViewById(R.id.emoji_tabs);
        String[] descriptions = context.getResources().getStringArray(R.array.kbm_emoji_category_descriptions);
        for (int i = 0; i < mEmojisAdapter.getCount(); i++) {
            Button tab = new Button(context, null, android.R.attr.borderlessButtonStyle);
            tab.setText(new String(Character.toChars(TAB_GLYPHS[i])));
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            tab.setContentDescription(descriptions[i]);
            tab.setMinWidth(0);
            tab.setMinimumWidth(0);
            tab.setPadding(0, 0, 0, 0);
            int page = i;
            tab.setOnClickListener(v -> pager.setCurrentItem(page));
            tabs.addView(tab, i, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(tabs, position);
                KBMEmojiRecentsManager.getInstance(context).setRecentPage(position);
            }
        });
        pager.setCurrentItem(KBMEmojiRecentsManager.getInstance(context).getRecentPage(), false);
        selectTab(tabs, pager.getCurrentItem());
        view.findViewById(R.id.emoji_backspace).setOnClickListener(v -> {
            if (onEmojiconBackspaceClickedListener != null) {
                onEmojiconBackspaceClickedListener.onEmojiconBackspaceClicked(v);
            }
        });
    }

    private void selectTab(LinearLayout tabs, int position) {
        for (int i = 0; i < mEmojisAdapter.getCount(); i++) {
            View tab = tabs.getChildAt(i);
            tab.setSelected(i == position);
            tab.setAlpha(i == position ? 1f : 0.4f);
        }
    }

    /**
     * Follows the soft keyboard: the popup takes its height, a pending show happens when it opens,
     * and the listener hears each change between open and closed.
     */
    public void setSizeForSoftKeyboard() {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(rootView);
            int keyBoardHeight = 0;
            if (insets != null && insets.isVisible(WindowInsetsCompat.Type.ime())) {
                keyBoardHeight = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
                        - insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
            }
            boolean open = keyBoardHeight > 0;
            if (open && keyBoardHeight != getHeight()) {
                setHeight(keyBoardHeight);
                if (isShowing()) update(-1, keyBoardHeight);
            }
            if (open) padRoot(0);
            if (open == keyBoardOpen) return;
            keyBoardOpen = open;
            if (onSoftKeyboardOpenCloseListener != null) {
                if (open) onSoftKeyboardOpenCloseListener.onKeyboardOpen(keyBoardHeight);
                else onSoftKeyboardOpenCloseListener.onKeyboardClose();
            }
            if (open && pendingOpen) showAtBottom();
        });
    }

    public boolean isKeyBoardOpen() {
        return keyBoardOpen;
    }

    public void showAtBottom() {
        pendingOpen = false;
        rootView.removeCallbacks(showWithoutKeyboard);
        if (!keyBoardOpen) padRoot(getHeight());
        showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Shows the popup once the keyboard that the caller has asked for opens.
     */
    public void showAtBottomPending() {
        if (keyBoardOpen) {
            showAtBottom();
            return;
        }
        pendingOpen = true;
        rootView.removeCallbacks(showWithoutKeyboard);
        rootView.postDelayed(showWithoutKeyboard, KEYBOARD_WAIT_MS);
    }

    @Override
    public void dismiss() {
        pendingOpen = false;
        rootView.removeCallbacks(showWithoutKeyboard);
        padRoot(0);
        super.dismiss();
    }

    private void padRoot(int extra) {
        if (extra == paddedBy) return;
        rootView.setPadding(rootView.getPaddingLeft(), rootView.getPaddingTop(), rootView.getPaddingRight(),
                rootView.getPaddingBottom() - paddedBy + extra);
        paddedBy = extra;
    }

    public void setOnSoftKeyboardOpenCloseListener(OnSoftKeyboardOpenCloseListener listener) {
        this.onSoftKeyboardOpenCloseListener = listener;
    }

    public void setOnEmojiconBackspaceClickedListener(OnEmojiconBackspaceClickedListener listener) {
        this.onEmojiconBackspaceClickedListener = listener;
    }

    public interface OnSoftKeyboardOpenCloseListener {
        void onKeyboardOpen(int keyBoardHeight);

        void onKeyboardClose();
    }

    public interface OnEmojiconBackspaceClickedListener {
        void onEmojiconBackspaceClicked(View v);
    }

    /**
     * The pager's pages: the recents grid first, then one grid per KBMEmojiUtils category.
     */
    static class EmojisPagerAdapter extends PagerAdapter {
        private final List<KBMEmojiCommons> pages = new ArrayList<>();

        EmojisPagerAdapter(Context context, KBMEmojiClickListener listener) {
            pages.add(new KBMEmojiRecentsGridView(context, listener));
            for (List<String> emojis : Arrays.asList(KBMEmojiUtils.getPeopleEmojis(), KBMEmojiUtils.getNatureEmojis(),
                    KBMEmojiUtils.getFoodEmojis(), KBMEmojiUtils.getActivityEmojis(), KBMEmojiUtils.getTravelEmojis(),
                    KBMEmojiUtils.getObjectEmojis(), KBMEmojiUtils.getSymbolsEmojis())) {
                pages.add(new KBMEmojiconGridView(context, emojis, listener));
            }
        }

        KBMEmojiRecentsGridView getRecentFragment() {
            return (KBMEmojiRecentsGridView) pages.get(0);
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View view = pages.get(position).rootView;
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }
}
