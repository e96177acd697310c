/*
 * Drives the conversation screen's emoji button under Robolectric. Before each test, open() clears
 * the recents, logs in through the base class, opens the screen and finds the message field and
 * the emoji button. toggle() clicks the button and advances the main looper before reading the
 * newest popup window. page() switches the popup's pager and returns the grid sitting at the
 * pager's scroll offset. The tests check insertion at the caret or over a selection, the recents
 * page, backspace, rows recycled while their text is pending, and the button's icon and
 * description as the popup opens and closes.
 */
package com.lannodex.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lannodex.core.ui.conversation.activity.ConversationActivity;
import com.lannodex.core.ui.emoji.KBMEmojiRecentsManager;
import com.lannodex.core.ui.emoji.KBMEmojiUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The composer's emoji picker on the screen LannoDexManager.show opens. */
public class EmojiPickerTest extends KitTest {

    /** The first of the people page. */
    private static final String POINT = "\u261D";
    private ConversationActivity activity;
    private EditText editText;
    private ImageView button;

    @Before
    public void open() throws Exception {
        // Recents are cleared first so page 0 starts empty; the first test asserts zero children
        // there before any tap.
        KBMEmojiRecentsManager.getInstance(context).clearAllRecents();
        // login() inits the kit and waits for a successful login, and only then is the screen
        // opened.
        login("emoji-user");
        activity = showScreen();
        editText = activity.findViewById(R.id.message_edit_text);
        button = activity.findViewById(R.id.emoji_button);
    }

    /** Taps the button; with no soft keyboard the popup shows after its wait. */
    private PopupWindow toggle() {
        button.performClick();
        // idleFor advances the looper's clock, so a delayed show gets to run, which a plain idle()
        // would not do; 600 ms must exceed that delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The grid of a page of the popup, laid out. */
    private RecyclerView page(PopupWindow popup, int index) {
        View content = popup.getContentView();
        ViewPager pager = content.findViewById(R.id.emoji_pager);
        // With smoothScroll false and the looper idled, the chosen page has settled at the pager's
        // scrollX.
        pager.setCurrentItem(index, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The pager also keeps neighbouring pages as children. The current one is the child whose
        // left edge equals the scroll offset: with pages 1080 px wide, page 1 sits at left 1080
        // once scrollX is 1080.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return (RecyclerView) pager.getChildAt(i);
        }
        throw new AssertionError("page " + index + " not laid out");
    }

    private static String text(RecyclerView grid, int i) {
        // Assumes each grid cell is itself a TextView.
        return ((TextView) grid.getChildAt(i)).getText().toString();
    }

    @Test
    public void aTappedEmojiGoesInAtTheCaretOrOverTheSelectionAndIntoTheRecents() throws Exception {
        PopupWindow popup = toggle();
        // Page 0 is the recents grid, still empty because open() cleared it.
        assertEquals(0, page(popup, 0).getChildCount());
        ViewPager pager = popup.getContentView().findViewById(R.id.emoji_pager);
        assertEquals(8, pager.getAdapter().getCount());
        RecyclerView people = page(popup, 1);
        assertEquals(KBMEmojiUtils.getPeopleEmojis().size(), people.getAdapter().getItemCount());
        assertEquals(POINT, text(people, 0));

        editText.setText("abcd");
        editText.setSelection(1);
        people.getChildAt(0).performClick();
        assertEquals("a" + POINT + "bcd", editText.getText().toString());
        // The text is now "a", the emoji, then "bcd", with "b" at index 2 and "d" at index 4.
        // Selecting 4 back to 2 covers "bc", so the emoji replaces it, even though the selection
        // was given end first.
        editText.setSelection(4, 2);
        people.getChildAt(0).performClick();
        assertEquals("a" + POINT + POINT + "d", editText.getText().toString());

        RecyclerView recents = page(popup, 0);
        // Two taps of the same emoji leave one recents entry, not two.
        assertEquals(1, recents.getChildCount());
        assertEquals(POINT, text(recents, 0));
    }

    @Test
    public void aGridScrolledBeforeItsTextArrivesStillShowsIt() throws Exception {
        RecyclerView people = page(toggle(), 1);
        // The text comes from a posted callback; a fast scroll there and back recycles rows before theirs runs.
        people.scrollBy(0, 10000);
        people.scrollBy(0, -10000);
        // Runs the posted text callbacks after the rows have been recycled, so row 0 must show its
        // own text and not a stale one.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(POINT, text(people, 0));
    }

    @Test
    public void backspaceDeletesTheEmojiBeforeTheCaret() throws Exception {
        PopupWindow popup = toggle();
        editText.setText("ab");
        editText.setSelection(1);
        page(popup, 1).getChildAt(0).performClick();
        // The caret sits after the inserted emoji, so backspace removes it whole and leaves "ab".
        assertEquals("a" + POINT + "b", editText.getText().toString());
        popup.getContentView().findViewById(R.id.emoji_backspace).performClick();
        assertEquals("ab", editText.getText().toString());
    }

    @Test
    public void theButtonTogglesThePopupAndItsIcon() throws Exception {
        PopupWindow popup = toggle();
        assertTrue(popup.isShowing());
        // While the popup is open, the button shows the keyboard drawable and the hide
        // description.
        assertEquals(R.drawable.kbm_keyboard, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertEquals(activity.getString(R.string.com_kbm_hide_emoji_picker_content_description), button.getContentDescription());

        // Hiding is checked with no looper advance, so closing takes effect at once, unlike
        // opening.
        button.performClick();
        assertFalse(popup.isShowing());
        assertEquals(R.drawable.kbm_emoji_btn_drawable, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertEquals(activity.getString(R.string.com_kbm_show_emoji_picker_content_description), button.getContentDescription());
    }
}
