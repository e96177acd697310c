/*
 * Wires an emoji picker popup to one or more text fields and a toggle button, inserting picked
 * emoji at the caret of whichever emoji field last gained focus. The constructor registers the
 * fields as focus listeners, builds the popup, and then hooks the popup's dismiss, keyboard
 * open/close and backspace events. The button flips the popup through togglePopupVisibility,
 * swapping its icon and content description with the popup's state. The target field, the popup
 * and the button are shared by all these callbacks, and the field list must hold at least one
 * entry before initListeners runs.
 */
package com.lannodex.core.ui.emoji;

import android.content.Context;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.emoji.text.EmojiCompat;
import androidx.emoji.widget.EmojiEditText;

import com.lannodex.core.ui.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class KBMEmojiconActions implements View.OnFocusChangeListener,
        KBMEmojiClickListener {
    private Context mContext = null;
    private boolean useSystemEmoji = false;
    private View mRootView;

    private KBMEmojiconsPopup mEmojiPopup;
    /**
     * Current insertion target; it falls back to the first registered field and afterwards changes
     * only through onFocusChange.
     */
    private EditText emojiconEditText;
    private List<EditText> emojiconEditTextList = new ArrayList<EditText>();
    private ImageView mEmojiButton;
    /**
     * Icon shown while the picker is open, so the button offers a way back to the keyboard;
     * smileyIcons is shown while it is closed.
     */
    private int keyBoardIcon = R.drawable.kbm_keyboard;
    private int smileyIcons = R.drawable.kbm_emoji_btn_drawable;
    private KeyboardListener keyboardListener;

    public KBMEmojiconActions(Context ctx, View rootView,
                              EditText emojiconEditText, ImageView emojiButton) {
        mEmojiButton = emojiButton;
        this.mContext = ctx;
        mRootView = rootView;
        // Must run before initListeners, which reads element 0 of the list as the default target.
        addEmojiconEditTextList(emojiconEditText);
        mEmojiPopup = new KBMEmojiconsPopup(rootView, ctx, this);
        initListeners();
    }

    public void addEmojiconEditTextList(EditText... emojiconEditText) {
        // Each field is given this object as its focus listener, which replaces any focus listener
        // set on it earlier.
        Collections.addAll(emojiconEditTextList, emojiconEditText);
        for (EditText editText : emojiconEditText) {
            editText.setOnFocusChangeListener(this);
        }
    }

    public void initListeners() {
        if (emojiconEditText == null) {
            emojiconEditText = emojiconEditTextList.get(0);
        }
        mEmojiPopup.setSizeForSoftKeyboard();
        // Restores the smiley icon and "show" description however the popup closes, whether from
        // the button or from the keyboard closing.
        mEmojiPopup.setOnDismissListener(() -> {
            changeEmojiKeyboardIcon(mEmojiButton, smileyIcons);
            mEmojiButton.setContentDescription(mContext.getString(R.string.com_kbm_show_emoji_picker_content_description));
        });
        mEmojiPopup
                .setOnSoftKeyboardOpenCloseListener(new KBMEmojiconsPopup.OnSoftKeyboardOpenCloseListener() {
                    @Override
                    public void onKeyboardOpen(int keyBoardHeight) {
                        if (keyboardListener != null) {
                            keyboardListener.onKeyboardOpen();
                        }
                    }

                    @Override
                    public void onKeyboardClose() {
                        if (keyboardListener != null) {
                            keyboardListener.onKeyboardClose();
                        }
                        // Closing the soft keyboard also closes the picker, since showPopup only
                        // places it at the bottom alongside an open keyboard.
                        if (mEmojiPopup.isShowing())
                            mEmojiPopup.dismiss();
                    }
                });
        mEmojiPopup.setOnEmojiconBackspaceClickedListener(v -> {
            // Builds a key-down event for KEYCODE_DEL so the picker's backspace deletes through
            // the field's normal key handling, as a hardware delete key would.
            KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN,
                    KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                    KeyEvent.KEYCODE_ENDCALL);
            emojiconEditText.dispatchKeyEvent(event);
        });
        initEmojiButtonListener();

    }

    private void initEmojiButtonListener() {

        if (mEmojiButton != null) {
            mEmojiButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    KBMEmojiconActions.this.togglePopupVisibility();
                }

            });
        }
    }

    public void togglePopupVisibility() {
        if (!mEmojiPopup.isShowing()) {
            showPopup();
        } else {
            hidePopup();
        }
    }

    public void showPopup() {
        if (emojiconEditText == null) {
            emojiconEditText = emojiconEditTextList.get(0);
        }
        // With the keyboard already up the popup shows at once; otherwise the field is focused,
        // the soft keyboard is requested, and showAtBottomPending is used because the keyboard is
        // not open yet.
        if (mEmojiPopup.isKeyBoardOpen()) {
            mEmojiPopup.showAtBottom();
        } else {
            emojiconEditText.setFocusableInTouchMode(true);
            emojiconEditText.requestFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(emojiconEditText, InputMethodManager.SHOW_IMPLICIT);
            mEmojiPopup.showAtBottomPending();
        }
        changeEmojiKeyboardIcon(mEmojiButton, keyBoardIcon);
        mEmojiButton.setContentDescription(mContext.getString(R.string.com_kbm_hide_emoji_picker_content_description));
    }

    public void hidePopup() {
        if (mEmojiPopup != null && mEmojiPopup.isShowing()) {
            mEmojiPopup.dismiss();
        }
    }

    private void changeEmojiKeyboardIcon(ImageView iconToBeChanged,
                                         int drawableResourceId) {
        if (iconToBeChanged != null) {
            iconToBeChanged.setImageResource(drawableResourceId);
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Focus on a plain EditText leaves the target unchanged; only EmojiEditText instances
        // become the insertion target.
        if (hasFocus && (view instanceof EmojiEditText)) {
            this.emojiconEditText = (EmojiEditText) view;
        }
    }

    @Override
    public void onEmojiClicked(String emoji) {
        if (emoji == null) return;
        // Html.fromHtml decodes any HTML entities in the emoji string, and EmojiCompat then wraps
        // the result in emoji spans for display.
        CharSequence chars = EmojiCompat.get().process(Html.fromHtml(emoji));
        int start = emojiconEditText.getSelectionStart();
        int end = emojiconEditText.getSelectionEnd();
        // A negative selection start means there is no caret, so the whole text is replaced by the
        // emoji.
        if (start < 0) {
            emojiconEditText.setText(chars);
        } else if (chars != null){
            // Min and max handle a selection made backwards: start 5 and end 2 replace characters
            // 2 to 5.
            emojiconEditText.getText().replace(Math.min(start, end),
                    Math.max(start, end), chars,
                    0, chars.length());
        }
        // The recent-emoji page is refreshed with the raw string, not the processed characters.
        mEmojiPopup.mEmojisAdapter.getRecentFragment().reloadData(emoji);
    }

    public void setKeyboardListener(KeyboardListener keyboardListener) {
        this.keyboardListener = keyboardListener;
    }

    public interface KeyboardListener {
        void onKeyboardOpen();

        void onKeyboardClose();
    }

}
