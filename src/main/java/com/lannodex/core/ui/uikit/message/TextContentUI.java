/*
 * Turns a chat message's text into styled, clickable text for a TextView, and separately derives a
 * short preview string for a conversation list. A Settings object collects an optional prefix, a
 * search query, an emoji handler and a map from regex source strings to click listeners.
 * getAsSpannable reads that map and wraps every regex match in a FocusableClickableSpan, which
 * later looks its listener up again by the same regex string. Settings also wires a TextView: it
 * renders Markdown through Markwon, or sets the spannable and runs Linkify, then installs focus
 * and key listeners so D-pad up/down cycles through link spans and Enter opens the focused one.
 * latestMessageText works on its own and picks a label for blank, attachment, rich and location
 * messages.
 */
package com.lannodex.core.ui.uikit.message;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.URLUtil;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.lannodex.commons.commons.core.utils.Utils;
import com.lannodex.commons.emoticon.EmojiconHandler;
import com.lannodex.commons.emoticon.EmoticonUtils;
import com.lannodex.commons.json.GsonUtils;
import com.lannodex.core.api.conversation.Message;
import com.lannodex.core.api.mention.MentionHelper;
import com.lannodex.core.ui.R;
import com.lannodex.core.ui.conversation.adapter.DropdownMessagePayloadObject;
import com.lannodex.core.ui.conversation.adapter.SystemMessagePayloadObject;
import com.lannodex.core.ui.conversation.richmessaging.KBMRichMessage;
import com.lannodex.core.ui.conversation.richmessaging.models.KBMRichMessageModel;
import com.lannodex.core.ui.conversation.richmessaging.views.KBMLinkPreview;
import com.google.android.material.color.MaterialColors;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.Markwon;
import io.noties.markwon.MarkwonSpansFactory;
import io.noties.markwon.SoftBreakAddsNewLinePlugin;
import io.noties.markwon.core.CorePlugin;
import io.noties.markwon.core.CoreProps;
import io.noties.markwon.core.spans.LinkSpan;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.commonmark.node.Link;

/**
 * Adds emoji, search query support and setting linkify
 */
public class TextContentUI {

    /**
     * Log tag used when starting an email app fails in the Settings click handlers.
     */
    private static final String TAG = "TextContentUI";
    /**
     * Used for string, colour and theme lookups while building spans.
     */
    private final Context context;
    /**
     * getAsSpannable reads this message, and on its HTML path it overwrites the message text with
     * the tag-stripped text.
     */
    private final Message message;

    public TextContentUI(@NonNull Context context, @NonNull Message message) {
        this.context = context;
        this.message = message;
    }

    /**
     * Searches for the input query String within the given message
     *
     * @param message     - The message to search within
     * @param searchQuery - The query string to be searched
     * @return the starting index of the search string if it is present in the message else -1.
     */
    private int indexOfSearchQuery(String message, String searchQuery) {
        // A null or empty query returns -1 without reading message. Otherwise both strings are
        // lower-cased with the default locale, so the search ignores case: "Hello World" with
        // query "world" gives 6.
        if (!TextUtils.isEmpty(searchQuery)) {
            return message.toLowerCase(Locale.getDefault()).indexOf(searchQuery.toLowerCase(Locale.getDefault()));
        }
        return -1;
    }

    /**
     * Check if message contains markdown
     *
     * @param text - Text to check for markdown
     * @return true if a markdown pattern is present else false
     */
    public static boolean containsMarkdown(String text) {
        // The pattern is an alternation of single Markdown tokens, and one token anywhere is
        // enough for a true result. Because bare runs of '-', '=' or '#' and a digit followed by
        // '.' are tokens on their own, text such as "3. items" or "well-known" also returns true.
        final String MARKDOWN_REGEX = "((?:`(.*?)`)|(?:\\*{1,2}(.*?)\\*{1,2})|(?:~{2}(.*?)~{2})|(?:_{1,2}(.*?)_{1,2})|^(>){1}|(#){1,6}|(=){1,10}|(-){1,3}|(\\d{1,3}\\.)|(?:\\[(.*?)])(?:\\((.*?)\\))|(?:\\[(.*?)])(?:\\[(.*?)])|(]:)|(^\\s*(?:\\*|\\+){1}\\s))+";
        // The pattern is compiled again on every call, and text must not be null because
        // Pattern.matcher rejects null input.
        Pattern pattern = Pattern.compile(MARKDOWN_REGEX);
        Matcher matcher = pattern.matcher(text);
        return matcher.find();
    }

    /**
     * Get plain text from markdown text
     *
     * @param text String text which contains markdown
     * @return plain text
     */
    public static String getPlainTextFromMarkdown(String text, Markwon markwon) {
        return markwon.toMarkdown(text).toString();
    }

    /**
     * The interface Message click interface.
     */
    public interface MessageContentClickListener {
        /**
         * Called when any text matching specific regex is clicked.
         *
         * @param textClicked the text clicked
         */
        void onClick(String textClicked);
    }

    /**
     * Converts input string to Spannable allowing emoji and search query display
     */
    public static class Settings {

        /**
         * addClickEvent checks the map size against this value before it inserts. With 5 entries,
         * 5 <= 5 holds and a sixth pattern is still stored. Once 6 are stored, further new
         * patterns are ignored.
         */
        private static final int MAX_MATCHERS = 5;
        /**
         * Keys are regex source strings. FocusableClickableSpan keeps the same string and fetches
         * its listener from this map on click, so the key used to create a span must equal the
         * registered key character for character. Putting the same pattern again replaces the
         * earlier listener.
         */
        private final HashMap<String, MessageContentClickListener> matchersForClickEvents = new HashMap<>();
        /**
         * Inserted at index 0 of the styled text, and only on the fromMessage path of
         * getAsSpannable.
         */
        private String appendTextStart;
        /**
         * Only the first occurrence, found without regard to case, gets coloured.
         */
        private String searchQuery;
        /**
         * While this is null, getAsSpannable skips emoticon substitution.
         */
        private EmojiconHandler emojiconHandler;

        /**
         * The Constructor.
         */
        public Settings() {
        }

        /**
         * Append text to start of the input string
         *
         * @param text input text to append at start
         * @return the text to append at start
         */
        public Settings appendTextStart(String text) {
            // Returns this so calls can be chained. The other setters return void.
            appendTextStart = text;
            return this;
        }

        /**
         * Adds emojis for smiley icons rendering
         *
         * @param emojiconHandler object to handle smiley icon rendering
         */
        public void addEmojis(EmojiconHandler emojiconHandler) {
            this.emojiconHandler = emojiconHandler;
        }

        /**
         * Sets search query which has to be highlighted in the pattern
         *
         * @param searchQuery string to be highlighted
         */
        public void withSearchQuery(String searchQuery) {
            this.searchQuery = searchQuery;
        }

        /**
         * Add regex pattern matchers to the set
         *
         * @param pattern               regex pattern to be matched
         * @param messageClickInterface interface to be called on click event for the given regex
         *                              pattern
         */
        public void addClickEvent(String pattern, MessageContentClickListener messageClickInterface) {
            // Checked before every insert, even when the pattern is already a key; an existing key
            // is then simply overwritten.
            if (matchersForClickEvents.size() <= MAX_MATCHERS) {
                matchersForClickEvents.put(pattern, messageClickInterface);
            }
        }

        /**
         * Sets up the interactions that can be performed on a message.
         * This method integrates Markdown support and URL click events within the TextView.
         */
        public void setupMessageContentInteractions(TextView textView, Context context, Message message, boolean isMarkdownEnabled) {
            // Index into clickableSpans of the link that has D-pad focus, where -1 means none.
            // Both the focus listener and the key listener capture it, so it lives in a mutable
            // holder that the lambdas can update.
            AtomicInteger currentFocusIndex = new AtomicInteger(-1);
            // The spans built below fetch their listeners from these settings, which also carry the
            // caller's search query, prefix and emoji handler.
            Settings settings = this;
            String messageText = message.getMessage();
            // Computed once and reused for the click-event setup. The branch below calls
            // containsMarkdown again on the same text.
            boolean containsMarkdown = containsMarkdown(messageText);

            // Other messages get no listeners here, so getAsSpannable finds an empty map and
            // creates no click spans for them.
            if (message.isTypeLink()){
                // Adds common URL and email click events to the settings if message is URL or email.
                addCommonUrlClickEvents(settings, context, containsMarkdown && isMarkdownEnabled );
            }

            // Markdown rendering happens only when the caller enables it and the text has at least
            // one token; otherwise the plain spannable path below is used.
            if (isMarkdownEnabled && containsMarkdown(messageText)) {
                if (message.isTypeLink()) {
                    // Convert raw URLs and emails in the text to Markdown links if message is URL or email.
                    messageText = convertUrlsToEmbeddedLinks(messageText);
                    messageText = convertEmailsToEmbeddedLinks(messageText);
                }
                //Building at object level so that every textview has separate configuration
                final Markwon markwon = Markwon.builder(context)
                        .usePlugin(CorePlugin.create())
                        .usePlugin(SoftBreakAddsNewLinePlugin.create())
                        .usePlugin(
                                new AbstractMarkwonPlugin() {
                                    // Replaces the span factory for Markdown Link nodes, so links
                                    // become FocusableClickableSpan objects, tied to this
                                    // Settings, in place of Markwon's default link spans.
                                    @Override
                                    public void configureSpansFactory(@NonNull MarkwonSpansFactory.Builder builder) {
                                        // The super call keeps any factory setup from the base
                                        // plugin. The setFactory call below then overrides only
                                        // the entry for Link.
                                        super.configureSpansFactory(builder);
                                        builder.setFactory(
                                                Link.class,
                                                (configuration, props) -> {
                                                    // This LinkSpan is never attached to the text. It is
                                                    // built only to read the link destination that
                                                    // Markwon parsed for this node.
                                                    String link = new LinkSpan(
                                                            configuration.theme(),
                                                            CoreProps.LINK_DESTINATION.require(props),
                                                            configuration.linkResolver()).getLink();

                                                    // When both types hold, the destination decides: an
                                                    // email address gets the email key, anything else the
                                                    // URL key, so each link fetches its own listener.
                                                    if (message.isTypeUrl() && message.isTypeEmail()) {
                                                        return new FocusableClickableSpan(settings, Patterns.EMAIL_ADDRESS.matcher(link).matches() ? EMBEDDED_EMAILS_REGEX : EMBEDDED_URLS_REGEX, link, context);
                                                    } else if (message.isTypeUrl()) {
                                                        return new FocusableClickableSpan(settings, EMBEDDED_URLS_REGEX, link, context);

                                                    } else if (message.isTypeEmail()) {
                                                        return new FocusableClickableSpan(settings, EMBEDDED_EMAILS_REGEX, link, context);
                                                    }

                                                    // A null result means this factory adds no span for
                                                    // the link.
                                                    return null;
                                                });
                                    }
                                })
                        .build();
                // Sets the rendered text on the TextView, so textView.getText() below returns
                // Markwon's spans, including the FocusableClickableSpans from the factory above.
                markwon.setMarkdown(textView, messageText);

                // Retrieving plain text explicitly because TalkBack was reading Markdown text verbosely.
                String plainText = getPlainTextFromMarkdown(messageText, markwon);
                // Setting the plain text back to the TextView as content description for TalkBack only to prevent reading Markdown text verbosely.
                textView.setContentDescription(plainText);
            } else {
                // Creating a TextContentUI instance with the given message and settings, converting it to a Spannable.
                final Spannable spannableText = new TextContentUI(context, message).getAsSpannable(settings, true);
                // Setting the created spannable text to the TextView.
                textView.setText(spannableText);

                // Linkify adds URLSpan links for touch. These are not FocusableClickableSpan, so
                // they do not join the D-pad list collected below.
                if (message.isTypeLink()) {
                    Linkify.addLinks(textView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
                }
            }
            // Retrieve the spannable text with clickable URL spans from the text view
            Spannable spannableText = getSpannableText(textView.getText());
            // Captured once when setup runs. The listeners below keep using this array, so text
            // set later does not change which spans they cycle through.
            FocusableClickableSpan[] clickableSpans =
                    spannableText.getSpans(0, spannableText.length(), FocusableClickableSpan.class);

            textView.setOnFocusChangeListener((v, hasFocus) -> {
                // Runs only when focus is lost. Every span's highlight is cleared and the index is
                // reset, so the next D-pad press starts over from no selection.
                if (!hasFocus && clickableSpans.length != 0) {
                    // Remove focus from all spans if text view loses focus
                    for (FocusableClickableSpan span : clickableSpans) {
                        span.setFocused(false);
                    }
                    currentFocusIndex.set(-1); // Reset the focus index
                }
            });

            // Keyboard and D-pad handling for the link spans collected above.
            textView.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Up/down presses are always consumed, even when there are no spans, because
                    // handleDpadNavigationOnUrls returns true.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        // Handle D-Pad navigation for focusable URL spans
                        return handleDpadNavigationOnUrls(clickableSpans, keyCode, currentFocusIndex, textView);
                    } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        // Handle ENTER key event to open URL
                        if (clickableSpans.length == 0 || currentFocusIndex.get() == -1) return false;
                        // Reached only with at least one span and a real index, because the check
                        // just above returns false for -1.
                        return handleEnterKeyOnUrls(clickableSpans, currentFocusIndex,context);
                    }
                    // Consume the event for LEFT and RIGHT arrows
                    return keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT;
                }
                // Key releases and other actions are not consumed, so the view's default handling
                // still sees them.
                return false;
            });

        }

        /**
         * Shows header text, with links handled as in messages, and can append a clickable icon
         * that opens urlForDrawable. It installs the same D-pad navigation plus focus and
         * accessibility handling for the icon.
         */
        public void setupHeaderContentInteractions(TextView textView, Context context, String headerText,
                                                   Drawable drawable, String urlForDrawable) {
            // LinkMovementMethod makes taps reach ClickableSpan.onClick, including the icon's
            // span. The transparent highlight hides the pressed-state colour on tapped spans.
            textView.setClickable(true);
            textView.setHighlightColor(Color.TRANSPARENT);
            textView.setMovementMethod(LinkMovementMethod.getInstance());

            // Starts at -1, meaning no URL span is selected. It is shared by the focus and key
            // listeners below.
            final AtomicInteger currentFocusIndex = new AtomicInteger(-1); // To track the currently focused URL span

            // Create Settings object to configure interactions for links/emails etc.
            Settings settings = new Settings();
            Spannable spannableStringHeader;

            // A temporary Message wraps the header so the same link detection and getAsSpannable
            // path can run. With fromMessage false, getAsSpannable may overwrite this message's
            // text with the HTML-stripped text.
            Message message = new Message();
            message.setMessage(headerText);

            // Header links get the plain URL and email listeners only, because markdown is passed
            // as false.
            if (message.isTypeLink()) {
                // Add custom click actions for common URLs (HTTP, FTP, Email) if Markdown is not enabled.
                addCommonUrlClickEvents(settings, context, false);
                // Convert the link text to an spannable using the custom TextContentUI class with interaction settings.
                TextContentUI textContentUI = new TextContentUI(context, message);
                // fromMessage false makes getAsSpannable parse the header as HTML and skip
                // mentions, emoticons and search highlighting.
                spannableStringHeader = textContentUI.getAsSpannable(settings, false);
            } else {
                // If no links are found, create a spannable string directly from the header text.
                spannableStringHeader = getSpannableText(headerText);
            }

            // Check if there is an header related image to be added at the end for click action
            int headerTextLength = spannableStringHeader.length();

            // Stays null unless a visible vector icon was passed. The focus, accessibility and
            // Enter handlers below all check for null.
            FocusableImageClickableSpan imagespanForHeaderText = null;
            // Stays null when there is no icon, in which case the accessibility click handler does
            // nothing.
            ClickableSpan clickableSpan = null;

            // Only a VectorDrawable with nonzero alpha gets an icon. Any other drawable, a null
            // one or a fully transparent one leaves plain text followed by two spaces.
            if (drawable instanceof VectorDrawable) {
                VectorDrawable vectorDrawable = (VectorDrawable) drawable;
                if (vectorDrawable.getAlpha() != 0) {
                    int intrinsicHeight = drawable.getIntrinsicHeight();
                    int intrinsicWidth = drawable.getIntrinsicWidth();
                    // The bounds are centred on y = 0, so a 24x24 icon gets (0, -12, 24, 12).
                    // FocusableImageClickableSpan.draw relies on this half-height offset when it
                    // positions the image.
                    drawable.setBounds(0, -intrinsicHeight / 2, intrinsicWidth, intrinsicHeight / 2);

                    // This span only draws the image and its focus highlight. The click is handled
                    // by a separate ClickableSpan on the same character.
                    imagespanForHeaderText = new FocusableImageClickableSpan(context, drawable, DynamicDrawableSpan.ALIGN_BOTTOM);
                }
            }
            /*
             * The image span and its click span occupy one extra character after the header text,
             * hence two spaces are appended
             */
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(spannableStringHeader);
            builder.append("  ");
            if (imagespanForHeaderText != null) {
                // With a 10-character header, the span covers index 11 to 12, which is the second
                // appended space; the first space keeps a gap after the text.
                builder.setSpan(imagespanForHeaderText, headerTextLength + 1, headerTextLength + 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                // Added over the same single character as the image span, so a tap on the icon
                // opens the URL.
                clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        // An empty or invalid URL makes a tap on the icon do nothing.
                        if (!TextUtils.isEmpty(urlForDrawable) && URLUtil.isValidUrl(urlForDrawable)) {
                            KBMLinkPreview.OpenLinkTask.openUrl(context, urlForDrawable);
                        }
                    }
                };
                builder.setSpan(clickableSpan, headerTextLength + 1, headerTextLength + 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            // Setting the text before collecting spans below means the spans are read from what
            // the view actually holds.
            textView.setText(builder);

            // FocusableClickableSpans can only exist inside the header text, and the icon uses a
            // plain ClickableSpan, so the search range stops at headerText.length().
            FocusableClickableSpan[] clickableSpans =
                    getSpannableText(textView.getText()).getSpans(0, headerText.length(), FocusableClickableSpan.class);

            // Copy held in a local so the lambdas below can capture it.
            FocusableImageClickableSpan finalimagespanForHeaderText = imagespanForHeaderText;
            // Focus moves the icon highlight together with the view and, on gain, sets the content
            // description. Losing focus also clears every URL highlight.
            textView.setOnFocusChangeListener((v, hasFocus) -> {
                // Handle drawable focus
                if (finalimagespanForHeaderText != null) {
                    finalimagespanForHeaderText.setFocused(hasFocus, textView);
                }
                // Handle URL span focus
                if (!hasFocus && clickableSpans.length != 0) {
                    for (FocusableClickableSpan span : clickableSpans) {
                        span.setFocused(false);
                    }
                    // Reset focus index when losing focus
                    currentFocusIndex.set(-1);
                }
                // Forces a redraw so the highlight changes show at once.
                textView.invalidate();
            });


            // Copy held in a local so the anonymous delegate below can capture it.
            final ClickableSpan finalClickableSpan = clickableSpan;
            // Screen-reader focus events toggle the icon highlight, and click events from
            // accessibility services trigger the icon's click action.
            textView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                public void onInitializeAccessibilityEvent(@NonNull View host, @NonNull AccessibilityEvent event) {
                    super.onInitializeAccessibilityEvent(host, event);

                    // Handle focus changes when drawable is focused or unfocused
                    if (finalimagespanForHeaderText != null) {
                        // Only the accessibility focus gained and cleared events change the
                        // highlight; other event types only trigger the redraw below.
                        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                            finalimagespanForHeaderText.setFocused(true, textView);
                        } else if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED) {
                            finalimagespanForHeaderText.setFocused(false, textView);
                        }
                        textView.invalidate();
                    }
                }

                @Override
                public void onPopulateAccessibilityEvent(@NonNull View host, @NonNull AccessibilityEvent event) {
                    // An accessibility click on the view runs the icon's click span. That opens
                    // urlForDrawable only if it is a valid URL, and with no icon nothing happens.
                    if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                        // Trigger the clickable span's onClick method when clicked
                        if (finalClickableSpan != null) {
                            finalClickableSpan.onClick(host);
                        }
                    }
                    // Calls the default population after the click handling, so the event is still
                    // filled in as usual.
                    super.onPopulateAccessibilityEvent(host, event);
                }
            });

            // Same key rules as message text. In addition, Enter can open the icon URL when no URL
            // span is selected.
            textView.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        // Handle D-Pad navigation for focusable URL spans
                        if (finalimagespanForHeaderText != null) {
                            // Moving among URL spans drops the icon's highlight, so only one item
                            // looks selected at a time.
                            finalimagespanForHeaderText.setFocused(false, textView);
                        }
                        return handleDpadNavigationOnUrls(clickableSpans, keyCode, currentFocusIndex, textView);
                    } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        // Handle ENTER key event
                        if (clickableSpans.length != 0 && currentFocusIndex.get() != -1)
                            return handleEnterKeyOnUrls(clickableSpans, currentFocusIndex, context);
                        else if (finalimagespanForHeaderText != null && !TextUtils.isEmpty(urlForDrawable)
                                && URLUtil.isValidUrl(urlForDrawable)) {
                            // Enter with no selected URL span opens the icon's URL, if there is an
                            // icon and the URL passes validation.
                            KBMLinkPreview.OpenLinkTask.openUrl(context, urlForDrawable);
                            return true;
                        }
                        // Not consumed, so the view's default Enter handling still applies.
                        return false;
                    }
                    // Consume the event for LEFT and RIGHT arrows
                    return keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT;
                }
                return false;
            });
        }

        /**
         * Text that is already Spannable is returned as is. Otherwise a copy is made; the copy
         * holds the same span objects, so setFocused on spans taken from it still changes what the
         * view draws.
         */
        private Spannable getSpannableText(CharSequence charSequence) {
            if (charSequence instanceof Spannable) {
                return (Spannable) charSequence;
            } else {
                return new SpannableStringBuilder(charSequence);
            }
        }

        private String convertUrlsToEmbeddedLinks(String text) {
            // Regex to match raw URLs that are not already part of Markdown links
            String TEXT_URLS_REGEX = "(?<!]\\()((?:https?|ftp)://[^\\s\\])]*)(?:[\\s\\])](?!\\()|$)";
            // The lookbehind skips URLs that directly follow "](", because those are already link
            // destinations. A match ends at whitespace, ']' or ')' not followed by '(', or at end
            // of input; group 1 is the URL and the closing character is kept after the link.
            Pattern urlPattern = Pattern.compile(TEXT_URLS_REGEX);
            Matcher matcher = urlPattern.matcher(text);

            StringBuffer sb = new StringBuffer();
            // Each match is replaced in order, and the text between matches is copied into sb
            // unchanged.
            while (matcher.find()) {
                String url = matcher.group(1);
                // Replace raw URL with Markdown-style link syntax
                String replacement = "[" + url + "](" + url + ")" + matcher.group().substring(url.length());
                matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
            }
            // Copies whatever follows the last match. With no matches at all, the result equals
            // the input.
            matcher.appendTail(sb);
            return sb.toString();
        }

        private String convertEmailsToEmbeddedLinks(String text) {
            // Regex to match emails that are not already part of Markdown links
            String TEXT_EMAILS_REGEX = "(?<!]\\()([a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,})(?!(\\S|\\(.*?\\)))";
            Pattern emailPattern = Pattern.compile(TEXT_EMAILS_REGEX);
            Matcher matcher = emailPattern.matcher(text);

            StringBuffer sb = new StringBuffer();
            while (matcher.find()) {
                String email = matcher.group();
                // Replace raw email with Markdown-style link syntax
                String replacement = "[" + email + "](" + email + ")";
                matcher.appendReplacement(sb, replacement);
            }
            matcher.appendTail(sb);
            return sb.toString();
        }

        /**
         * Adds common URL, email, and embedded link click events to the provided settings.
         * This method allows different types of links (e.g., HTTP, HTTPS, FTP, and email) to be handled
         * with custom click actions for different text views in the layout.
         */
        private void addCommonUrlClickEvents(TextContentUI.Settings settings, Context context, boolean containsMarkdown) {
            // Embedded patterns are registered first, then plain email and web URL, so at most
            // four keys are added here, below the addClickEvent limit on an empty Settings.
            if (containsMarkdown) {
                // Add click events for embedded markdown links like [text](url) or [text](email).
                addEmbeddedClickEvents(settings, context);
            }
            // Add click event for email addresses.
            addEmailClickEvent(settings, context, REGEX_EMAIL_ADDRESS);
            // Add click event for standard web URLs.
            addUrlClickEvent(settings, context, Patterns.WEB_URL.pattern());
        }

        private void addEmbeddedClickEvents(TextContentUI.Settings settings, Context context) {
            // Add embedded URL click event for links such as [text](http://url)
            addUrlClickEvent(settings,context,EMBEDDED_URLS_REGEX);
            // Add embedded email click event for links such as [text](email@example.com)
            addEmailClickEvent(settings,context,EMBEDDED_EMAILS_REGEX);

        }

        private void addUrlClickEvent(TextContentUI.Settings settings, Context context, String pattern) {
            // The listener gets the span's stored text, which is either the matched text or the
            // Markdown link destination, and passes it to the link opener.
            settings.addClickEvent(pattern, url -> KBMLinkPreview.OpenLinkTask.openUrl(context, url));
        }

        private void addEmailClickEvent(TextContentUI.Settings settings, Context context, String pattern) {
            // Empty values are ignored. Otherwise a mailto: intent is started with ACTION_SENDTO,
            // and when no app handles it the error is logged and a toast is shown in place of a
            // crash.
            settings.addClickEvent(pattern, email -> {
                // Open default mail app if email address is not empty
                if (!TextUtils.isEmpty(email)) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("mailto:" + email));
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Utils.printLog(context, TAG, e.getMessage());
                        Toast.makeText(context, context.getString(R.string.com_kbm_no_email_app_found), Toast.LENGTH_SHORT).show();
                    }
                }
            });

        }

        /**
         * Handle d-pad navigation between links
         */
        private boolean handleDpadNavigationOnUrls(FocusableClickableSpan[] clickableSpans, int keyCode, AtomicInteger currentFocusIndex, TextView textView) {
            // With no link spans the press is still consumed, so D-pad up/down never leaves this
            // view by that route.
            if (clickableSpans.length == 0) return true;
            // With 3 spans, repeated DOWN presses move the index -1, 0, 1, 2, 0; the modulo wraps
            // from the last link to the first.
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (currentFocusIndex.get() >= 0 && currentFocusIndex.get() < clickableSpans.length) {
                    // Clears the previous span first, so only one link is highlighted at a time.
                    clickableSpans[currentFocusIndex.get()].setFocused(false); // Remove selection of the previous span to avoid the unwanted highlight happening on last link press
                }
                // Move to the next URL span
                currentFocusIndex.set((currentFocusIndex.get() + 1) % clickableSpans.length);
                clickableSpans[currentFocusIndex.get()].setFocused(true);
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                // UP from index 0 with 3 spans gives (0 - 1 + 3) % 3 = 2, which wraps to the last
                // link.
                if (currentFocusIndex.get() >= 0 && currentFocusIndex.get() < clickableSpans.length) {
                    clickableSpans[currentFocusIndex.get()].setFocused(false); // Remove selection of the previous span
                }
                // Move to the previous URL span
                currentFocusIndex.set((currentFocusIndex.get() - 1 + clickableSpans.length) % clickableSpans.length);
                clickableSpans[currentFocusIndex.get()].setFocused(true);
            }
            // Span highlights are read in updateDrawState, so the view must redraw before the new
            // highlight shows.
            textView.invalidate(); // Redraw to update focus highlight
            return true;  // Consume event
        }

        private boolean handleEnterKeyOnUrls(FocusableClickableSpan[] clickableSpans, AtomicInteger currentFocusIndex, Context context) {
            // Callers make sure the index is not -1 before calling, so the lookup below stays
            // within the array.
            if (clickableSpans.length == 0) return true;
            FocusableClickableSpan currentSpan = clickableSpans[currentFocusIndex.get()];

            // Open the link in the focused ClickableSpan
            String urlOrEmail = currentSpan.getUrl();
            // The span's regex key decides between opening a URL and composing an email.
            boolean isUrlRegex = currentSpan.isUrlRegex();
            if(isUrlRegex) {
                // An invalid URL is ignored, but the key press is still consumed.
                if (URLUtil.isValidUrl(urlOrEmail)) {
                    KBMLinkPreview.OpenLinkTask.openUrl(context, urlOrEmail);
                }
            } else {
                // The value is sent with a mailto: scheme. When no email app exists, a toast is
                // shown in place of a crash.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                if (!TextUtils.isEmpty(urlOrEmail)) {
                    intent.setData(Uri.parse("mailto:" + urlOrEmail));
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Utils.printLog(context, TAG, e.getMessage());
                        Toast.makeText(context, context.getString(R.string.com_kbm_no_email_app_found), Toast.LENGTH_SHORT).show();
                    }
                }
            }
            return true;  // Consume event
        }
    }

    /**
     * Custom span to wrap any text to add regex match click actions
     */
    public static class FocusableClickableSpan extends ClickableSpan {

        /**
         * Listeners are resolved from this object on each click, so listeners added to it after
         * the span is created still work.
         */
        private final Settings settings;
        /**
         * Lookup key into the listener map, and the value that decides isUrlRegex.
         */
        private final String regex;
        /**
         * Value passed to the listener and to the Enter handler: the matched text or the link
         * destination.
         */
        private final String url;
        private final Context context;
        /**
         * Changed by the D-pad and focus handlers, and read on every redraw.
         */
        private boolean isFocused = false;  // Flag to handle focus state

        public FocusableClickableSpan(Settings settings, String pattern, String url, Context context) {
            this.regex = pattern;
            this.settings = settings;
            this.url = url;
            this.context = context;
        }

        @Override
        public void onClick(@NonNull View view) {
            // If no listener is registered under this exact regex, because the cap was reached or
            // the span belongs to another Settings, a click does nothing.
            MessageContentClickListener messageContentClickListener = settings.matchersForClickEvents.get(regex);
            if (messageContentClickListener != null) {
                messageContentClickListener.onClick(url);
            }
        }

        // Method to set focus state
        public void setFocused(boolean isFocused) {
            // Only stores the flag. The caller must invalidate the TextView before the highlight
            // changes on screen.
            this.isFocused = isFocused;
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            // super applies the default link colour and underline. The background is then set to
            // the focus colour, or to 0 when not focused so no background shows.
            super.updateDrawState(ds);
            // Set the highlight color when focused
            ds.bgColor = isFocused ? context.getResources().getColor(R.color.kbm_link_focus_highlight) : 0;
        }

        public String getUrl() {
            return url;
        }

        public boolean isUrlRegex(){
            // Spans made from HTML links use the WEB_URL pattern, so they count as URLs. Every
            // other key, such as REGEX_EMAIL_ADDRESS or EMBEDDED_EMAILS_REGEX, leads to mailto
            // handling in handleEnterKeyOnUrls.
            return regex.equals(EMBEDDED_URLS_REGEX) || regex.equals(Patterns.WEB_URL.pattern());
        }
    }

    /**
     * FocusableImageClickableSpan is a custom span that allows for focus behavior on an image.
     * It adds a focus highlight effect when the image is focused.
     *
     * <p> This span should only be used to handle focus effects. Any additional click actions
     * should be implemented using separate ClickSpan.
     */
    public static class FocusableImageClickableSpan extends ImageSpan {
        private final Context context;
        /**
         * Toggled by the header's focus, accessibility and key handlers, and read in draw.
         */
        private boolean isFocused = false;

        public FocusableImageClickableSpan(Context context, Drawable drawable, int verticalAlignment) {
            super(drawable, verticalAlignment);
            this.context = context;
        }

        @Override
        public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
            // The drawable has bounds from -h/2 to h/2, set in setupHeaderContentInteractions.
            // With top 0, bottom 40 and h 24, transY = 0 + 20 - 12 + 12 = 20, so the image covers
            // 8 to 32, which is centred in the line.
            Drawable b = getDrawable();
            // save and restore keep the translation from affecting later drawing on the shared
            // canvas.
            canvas.save();
            int transY = top;
            transY += (bottom - top) / 2 - b.getBounds().height() / 2;
            transY += b.getIntrinsicHeight() / 2;
            canvas.translate(x, transY);

            // Apply focus border or highlight
            if (isFocused) {
                // The rectangle is drawn in the drawable's own bounds before the image, so the
                // highlight sits behind it.
                Paint focusPaint = new Paint();
                focusPaint.setColor(context.getResources().getColor(R.color.kbm_link_focus_highlight));
                canvas.drawRect(b.getBounds(), focusPaint);
            }

            b.draw(canvas);
            canvas.restore();
        }

        // Method to set focus state
        public void setFocused(boolean isFocused, TextView textView) {
            // The description is built from the visible text and not from the previous
            // description, so repeated focus does not stack the suffix. Losing focus leaves the
            // description as it is.
            this.isFocused = isFocused;
            if (isFocused) {
                // Set content description for the TextView when the drawable gains focus
                textView.setContentDescription(textView.getText() + context.getString(R.string.com_kbm_content_description_links_generic_suffix));
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Uses the same focus background rule as the link spans.
            super.updateDrawState(ds);
            // Set the highlight color when focused
            ds.bgColor = isFocused ? context.getResources().getColor(R.color.kbm_link_focus_highlight) : 0;
        }
    }

    /**
     * Returns null when context or message is null. Non-blank text is returned unchanged; only
     * blank text is replaced by a label chosen from the message type.
     */
    public static String latestMessageText(Context context, Message message) {
        if (context == null || message == null) return null;
        String messageText = message.getMessage();
        // Text made only of whitespace counts as blank here.
        if (TextUtils.isEmpty(messageText) || messageText.trim().isEmpty()) {
            if (message.isTypeImage()) {
                messageText = context.getString(R.string.com_kbm_conversation_attachment_message_image);
            } else if (message.isTypeAudio()) {
                messageText = context.getString(R.string.com_kbm_conversation_attachment_message_audio);
            } else if (message.isTypeVideo()) {
                messageText = context.getString(R.string.com_kbm_conversation_attachment_message_video);
            } else if (message.isNormalAttachment()) {
                messageText = context.getString(R.string.com_kbm_conversation_attachment_message_file);
            } else if (message.isRichMessage()) {
                // The metadata map is turned into JSON and read back as a KBMRichMessageModel, so
                // only fields that the model declares survive the conversion.
                String json = GsonUtils.getJsonFromObject(message.getMetadata(), Map.class);
                KBMRichMessageModel richMessageModel = (KBMRichMessageModel) GsonUtils.getObjectFromJson(json, KBMRichMessageModel.class);
                if (richMessageModel == null) {
                    // When the metadata cannot be read as a model, the generic recent-message
                    // label is used.
                    messageText = context.getString(R.string.com_kbm_conversation_message_recent_message);
                } else {
                    switch (richMessageModel.getTemplateId()) {
                        // Quick reply
                        case 6:
                            // The payload JSON is read as an array of payload models. The first
                            // entry's trimmed title is preferred, then its message, and otherwise
                            // the suggested-reply label stays.
                            KBMRichMessageModel.KBMPayloadModel[] replyPayloads = (KBMRichMessageModel.KBMPayloadModel[]) GsonUtils.getObjectFromJson(richMessageModel.getPayload(), KBMRichMessageModel.KBMPayloadModel[].class);
                            List<KBMRichMessageModel.KBMPayloadModel> replyPayloadModels = replyPayloads != null ? Arrays.asList(replyPayloads) : null;
                            messageText = context.getString(R.string.com_kbm_conversation_message_suggested_reply);
                            if (replyPayloadModels != null && !replyPayloadModels.isEmpty()) {
                                KBMRichMessageModel.KBMPayloadModel payloadModel = replyPayloadModels.get(0);
                                String title = payloadModel.getTitle();
                                if (!TextUtils.isEmpty(title) && !title.trim().isEmpty()) {
                                    messageText = title.trim();
                                } else {
                                    String payloadMessage = payloadModel.getMessage();
                                    if (!TextUtils.isEmpty(payloadMessage) && !payloadMessage.trim().isEmpty()) {
                                        messageText = payloadMessage.trim();
                                    }
                                }

                            }
                            break;
                        // Image
                        case 9:
                            messageText = context.getString(R.string.com_kbm_conversation_attachment_message_image);
                            break;
                        // Card
                        case 10:
                            messageText = context.getString(R.string.com_kbm_conversation_message_card);
                            String payloadJSON = richMessageModel.getPayload();
                            if(!TextUtils.isEmpty(payloadJSON)) {
                                // Only a non-empty payload is parsed. The first card's trimmed
                                // description is preferred, then its title, and otherwise the card
                                // label stays.
                                KBMRichMessageModel.KBMPayloadModel[] cardPayloads = (KBMRichMessageModel.KBMPayloadModel[]) GsonUtils.getObjectFromJson(payloadJSON, KBMRichMessageModel.KBMPayloadModel[].class);
                                List<KBMRichMessageModel.KBMPayloadModel> cardPayloadModels = cardPayloads != null ? Arrays.asList(cardPayloads) : null;
                                if (cardPayloadModels != null && !cardPayloadModels.isEmpty()) {
                                    KBMRichMessageModel.KBMPayloadModel payloadModel = cardPayloadModels.get(0);
                                    String description = payloadModel.getDescription();
                                    if (!TextUtils.isEmpty(description) && !description.trim().isEmpty()) {
                                        messageText = description.trim();
                                    } else {
                                        String title = payloadModel.getTitle();
                                        if (!TextUtils.isEmpty(title) && !title.trim().isEmpty()) {
                                            messageText = title.trim();
                                        }
                                    }

                                }
                            }
                            break;
                        // Buttons
                        case 3:
                            // KBMRichMessage.isSecureForm decides between the secure-form label
                            // and the button label.
                            boolean isSecureForm = KBMRichMessage.isSecureForm(message);
                            if (isSecureForm) {
                                messageText = context.getString(R.string.com_kbm_conversation_message_secure_form);
                            } else {
                                messageText = context.getString(R.string.com_kbm_conversation_message_button);
                            }
                            break;
                        // System message
                        case 13:
                            messageText = context.getString(R.string.com_kbm_conversation_message_system_message);
                            // Unlike the other cases, this reads the "payload" value from the
                            // message's own metadata and not from the rich message model.
                            String systemMessagePayload = message.getMetaDataValueForKey("payload");
                            if (!TextUtils.isEmpty(systemMessagePayload)) {
                                SystemMessagePayloadObject systemMessagePayloadObject = (SystemMessagePayloadObject) GsonUtils.getObjectFromJson(systemMessagePayload, SystemMessagePayloadObject.class);
                                if (systemMessagePayloadObject != null) {
                                    if (!TextUtils.isEmpty(systemMessagePayloadObject.getText())
                                            && !systemMessagePayloadObject.getText().trim().isEmpty()) {
                                        messageText = systemMessagePayloadObject.getText().trim();
                                    }
                                }
                            }
                            break;
                        // Dropdown
                        case 12:
                            messageText = context.getString(R.string.com_kbm_conversation_message_choose_from_dropdown);
                            String dropdownPayloadJSON = richMessageModel.getPayload();
                            if (!TextUtils.isEmpty(dropdownPayloadJSON)) {
                                DropdownMessagePayloadObject dropdownMessagePayloadObject = (DropdownMessagePayloadObject) GsonUtils.getObjectFromJson(dropdownPayloadJSON, DropdownMessagePayloadObject.class);
                                if (dropdownMessagePayloadObject != null) {
                                    // The placeholder text is preferred. Without it, the label
                                    // falls back to the display text of the option at index 1.
                                    String placeholderWithoutDefaultText = dropdownMessagePayloadObject.getPlaceholderWithoutDefaultText();
                                    if (!TextUtils.isEmpty(placeholderWithoutDefaultText) && !placeholderWithoutDefaultText.trim().isEmpty()) {
                                        messageText = placeholderWithoutDefaultText.trim();
                                    } else {
                                        List<DropdownMessagePayloadObject.DropdownMessageOptionsObject> options = dropdownMessagePayloadObject.getOptions();
                                        // Index 1 is used, so at least two options are required.
                                        // With a shorter list the dropdown label stays.
                                        if(options != null && options.size() > 1) {
                                            DropdownMessagePayloadObject.DropdownMessageOptionsObject dropdownMessageOptionsObject = options.get(1);
                                            String displayText = dropdownMessageOptionsObject.getDisplayText();
                                            if (!TextUtils.isEmpty(displayText) && !displayText.trim().isEmpty()) {
                                                messageText = displayText.trim();
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        default:
                            // Template ids not handled above get the generic recent-message label.
                            messageText = context.getString(R.string.com_kbm_conversation_message_recent_message);
                            break;
                    }
                }
            } else {
                // Blank text that is neither a known attachment nor a rich message gets the
                // generic label.
                messageText = context.getString(R.string.com_kbm_conversation_message_recent_message);
            }
        } else if (message.isLocationMessage()) {
            // Checked only when the text is not blank, so a location message with text shows the
            // location label in place of that text.
            messageText = context.getString(R.string.com_kbm_conversation_message_location);
        }
        return messageText;
    }

    /**
     * get converted spannable for given string.
     *
     * @return resultant spannable.
     */
    public Spannable getAsSpannable(Settings settings, boolean fromMessage) {
        // The fromMessage flag picks between the HTML path and the mentions/emoji/search path.
        // Both paths then add the regex click spans from settings.
        SpannableStringBuilder msgStyled;
        Spannable messageStringValue;
        if (!fromMessage) {
            // Empty input returns an empty spannable before any parsing, and settings is not
            // consulted in that case.
            if (TextUtils.isEmpty(message.getMessage())) return new SpannableString("");
            // HTML tags are parsed into styled spans, and anchors become URLSpans whose offsets
            // refer to the tag-free text.
            Spanned currentText = Html.fromHtml(message.getMessage());
            msgStyled = new SpannableStringBuilder(currentText);

            // Wrap the URL spans from the HTML in focusable clickable spans
            if (currentText != null) {
                // Each HTML link gets a FocusableClickableSpan over the same range. The URLSpan
                // stays as well.
                URLSpan[] urls = currentText.getSpans(0, currentText.length(), URLSpan.class);
                if (urls != null && urls.length > 0) {
                    String textMessage = currentText.toString();
                    for (URLSpan span : urls) {
                        if (span != null) {
                            String url = span.getURL();
                            int start = currentText.getSpanStart(span);
                            int end = currentText.getSpanEnd(span);
                            CharSequence subSequence = currentText.subSequence(start, end);
                            String urlText = subSequence.toString();
                            if (TextUtils.isEmpty(urlText)) continue;
                            // The index is only a presence check; the span is placed at the
                            // URLSpan's own start and end.
                            int index = textMessage.indexOf(urlText);
                            // Keyed by the WEB_URL pattern, so isUrlRegex is true and a click
                            // fetches the listener stored under that key.
                            FocusableClickableSpan clickableSpan = new FocusableClickableSpan(settings, Patterns.WEB_URL.pattern(), url,context);
                            if (index != -1) {
                                msgStyled.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                clickableSpan.setFocused(false);
                            }
                        }
                    }
                    // Store the plain text back in the message
                    message.setMessage(currentText.toString());
                }
            }
        } else { // Emoticons, mentions and search are applied here.
            // Mentions are resolved from the metadata and coloured with the themed attribute,
            // falling back to a fixed colour when the theme does not set one.
            messageStringValue = MentionHelper.getMessageSpannableStringForMentionsDisplay(context, message.getMessage(), message.getMetadata(), true,
                    MaterialColors.getColor(context, R.attr.conversationMentionSpanColor, 0xFF5959FF));
            msgStyled = new SpannableStringBuilder(messageStringValue);
            if (settings != null) {
                if (settings.emojiconHandler != null) {
                    //Identify emoticons
                    CharSequence emoticonText = EmoticonUtils.getSmiledText(context, messageStringValue, settings.emojiconHandler);
                    msgStyled = new SpannableStringBuilder(emoticonText);
                }

                //using this method we can append any text to start of string
                if (!TextUtils.isEmpty(settings.appendTextStart)) {
                    // Inserting the prefix shifts every existing span right by its length. The
                    // search below runs after it, so its index counts the prefix.
                    msgStyled.insert(0, settings.appendTextStart);
                }

                if (!TextUtils.isEmpty(settings.searchQuery)) {
                    //colourize searched query
                    int searchQueryStartIdx = indexOfSearchQuery(msgStyled.toString(), settings.searchQuery);
                    if (searchQueryStartIdx != -1) {
                        msgStyled.setSpan(new ForegroundColorSpan(MaterialColors.getColor(context, R.attr.messageSearchTextColor, ContextCompat.getColor(context, R.color.messageSearchTextColor))),
                                searchQueryStartIdx, searchQueryStartIdx + settings.searchQuery.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }

        // Runs on both paths: every registered pattern is matched and each hit gets a
        // FocusableClickableSpan.
        if (settings != null) {
            for (String pattern : settings.matchersForClickEvents.keySet()) {
                Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
                // Matches are found in msgStyled itself, the text the spans are set on, so their
                // offsets hold after HTML tags are stripped or a prefix is inserted.
                Matcher matcher = p.matcher(msgStyled);
                while (matcher.find()) {
                    String value = matcher.group();
                    if (TextUtils.isEmpty(value) || pattern.equals(Patterns.WEB_URL.pattern()) && !URLUtil.isValidUrl(value))
                        continue;
                    FocusableClickableSpan clickableSpan = new FocusableClickableSpan(settings, pattern, value,context);
                    msgStyled.setSpan(clickableSpan, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // New spans start without a highlight.
                    clickableSpan.setFocused(false);
                }
            }
        }
        return msgStyled;
    }

    private static final String EMBEDDED_URLS_REGEX = "\\[(.*?)\\]\\((https?|ftp):\\/\\/[^\\s\\)]+\\)";
    private static final String EMBEDDED_EMAILS_REGEX = "\\[(.*?)\\]\\(([a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,})\\)";
    /**
     * Word boundaries stop matches inside longer tokens. The '|' inside the character class is a
     * literal character, not an alternation. This string is also a listener key, so it must stay
     * equal to the key used at registration.
     */
    public static String REGEX_EMAIL_ADDRESS = "\\b[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Z|a-z]{2,}\\b";

}
