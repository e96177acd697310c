/*
 * Shows or hides an animated row of dots inside a caller-supplied LinearLayout to signal that the
 * other side is typing. The public method first decides visibility, either from the widget
 * settings or, when no widget id is stored, from a boolean resource. It then tints the container,
 * adjusts its margins for the conversation screen, and on first show fills it with dot ImageViews
 * whose colour animators loop until the dots leave the window. Dot count and animation interval
 * come from a settings JSON file that is parsed once and cached in a static field shared by all
 * callers.
 */
package com.lannodex.core.ui.uikit;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.lannodex.commons.LannoDexService;
import com.lannodex.commons.KBMLog;
import com.lannodex.commons.file.FileUtils;
import com.lannodex.commons.json.GsonUtils;
import com.lannodex.core.ui.KBMCustomizationSettings;
import com.lannodex.core.ui.R;
import com.lannodex.core.widget.WidgetLocalRepository;
import com.google.android.material.color.MaterialColors;

public class KBMTypingIndicator {

    /**
     * Set once for the life of the process and never reloaded, so later changes to the settings
     * file are not picked up.
     */
    private static KBMCustomizationSettings kbmCustomizationSettings;

    /**
     * Parses the settings JSON on first use and falls back to default settings when the content is
     * null or empty; later calls return the cached instance without reading the file.
     */
    private static KBMCustomizationSettings getKBMCustomizationSettings(Context context) {
        if (kbmCustomizationSettings == null) {
            synchronized (KBMTypingIndicator.class) {
                String jsonString = FileUtils.loadSettingsJsonFile(LannoDexService.getContext(context));
                if (!TextUtils.isEmpty(jsonString)) {
                    kbmCustomizationSettings = (KBMCustomizationSettings) GsonUtils.getObjectFromJson(jsonString, KBMCustomizationSettings.class);
                } else {
                    kbmCustomizationSettings = new KBMCustomizationSettings();
                }
            }
        }
        return kbmCustomizationSettings;
    }

    /**
     * Selects the dot drawable, padding and margins, and whether the container's own layout params
     * are replaced.
     */
    public enum Screen {
        Conversation(0),
        List(1);

        private final int screen;

        Screen(int screen) {
            this.screen = screen;
        }

        public int getValue() {
            return screen;
        }
    }

    /**
     * Returns true only when dots are present and animating; every false return has hidden the
     * container or found the context or container null.
     */
    public static Boolean setTypingIndicatorVisibility(Context context, boolean isTypingIndicatorShown, LinearLayout typingIndicatorContainer, Screen screen) {

        if (context != null && typingIndicatorContainer != null) {

            Resources resources = context.getResources();
            boolean hideTypingIndicator = resources.getBoolean(R.bool.hideTypingIndicator);

            boolean showTypingIndicator = WidgetLocalRepository.getInstance(context).isTypingIndicatorEnabled();

            // A stored widget id makes the widget's typing-indicator setting decide, ignoring the
            // resource flag; without one, the resource flag decides.
            if (!TextUtils.isEmpty(WidgetLocalRepository.getInstance(context).getWidgetId())) {
                //If widgetId is available, dont check for this flag hideTypingIndicator
                if (!showTypingIndicator) {
                    typingIndicatorContainer.setVisibility(View.GONE);
                    return false;
                } else { //if showTypingIndicator=true continue further.
                    typingIndicatorContainer.setVisibility(View.VISIBLE);
                }
            } else {
                //if widgetId is not available,check if hideTypingIndicator is set as true from config.
                if (hideTypingIndicator) {
                    typingIndicatorContainer.setVisibility(View.GONE);
                    return false;
                } else {
                    //otherwise visibility follows isTypingIndicatorShown
                    typingIndicatorContainer.setVisibility(isTypingIndicatorShown ? View.VISIBLE : View.GONE);
                }
            }

            //Following code is common for both cases
            int typingIndicatorBubbleColor = MaterialColors.getColor(context, R.attr.receivedMessageBackgroundColor, ContextCompat.getColor(context, R.color.receivedMessageBackgroundColor));
            // SRC_ATOP tints only the opaque pixels of the background, so the bubble keeps its
            // shape while taking the received-message colour.
            typingIndicatorContainer.getBackground().setColorFilter(new PorterDuffColorFilter(typingIndicatorBubbleColor, PorterDuff.Mode.SRC_ATOP));
            if (screen.equals(Screen.Conversation)) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Offsets the bubble by the avatar width, both avatar margins and the
                // received-message start margin.
                int margin = resources.getDimensionPixelSize(R.dimen.kbm_avatar_width) + resources.getDimensionPixelSize(R.dimen.kbm_avatar_start_margin) + resources.getDimensionPixelSize(R.dimen.kbm_avatar_end_margin) + resources.getDimensionPixelSize(R.dimen.kbm_received_msg_start_margin);
                lp.setMargins(margin, 0, 0, 16);
                typingIndicatorContainer.setLayoutParams(lp);
            }
            int colorFrom = resources.getColor(R.color.typing_indicator_dot_color);
            int colorTo = resources.getColor(R.color.white);

            int typingIndicationDotCount = getKBMCustomizationSettings(context).getKbmTypingIndicatorDotCount();
            int typingIndicationAnimationInterval = getKBMCustomizationSettings(context).getKbmTypingIndicatorAnimationInterval();

            if (isTypingIndicatorShown) {
                // Repeated calls while the dots are already present return here, so views and
                // animators are not added twice.
                if (typingIndicatorContainer.getChildCount() == typingIndicationDotCount) {
                    return true;
                } else {
                    for (int i = 0; i < typingIndicationDotCount; i++) {
                        ImageView typingIndicatorImage = new ImageView(context);
                        typingIndicatorImage.setId(R.id.typingIndicatorImage);
                        LinearLayout.LayoutParams typingIndicatorImageLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        if (screen.equals(Screen.Conversation)) {
                            typingIndicatorImage.setImageResource(R.drawable.kbm_typing_indicator_dot);
                            typingIndicatorImage.setPadding(20, 20, 20, 20);
                            typingIndicatorImageLayoutParams.setMargins(0, 16, 0, 16);
                        } else if (screen.equals(Screen.List)) {
                            typingIndicatorImage.setImageResource(R.drawable.kbm_typing_indicator_dot_small);
                            typingIndicatorImage.setPadding(5, 5, 5, 5);
                            typingIndicatorImageLayoutParams.setMargins(0, 12, 0, 11);
                        }
                        typingIndicatorImage.setLayoutParams(typingIndicatorImageLayoutParams);
                        typingIndicatorContainer.addView(typingIndicatorImage);
                        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
                        // Staggers the dots across one cycle: with an interval of 1200 ms and 3
                        // dots, integer division gives 400, so the dots start at 0, 400 and 800
                        // ms.
                        colorAnimation.setStartDelay((long) (typingIndicationAnimationInterval / typingIndicationDotCount) * i);
                        colorAnimation.setDuration(typingIndicationAnimationInterval);
                        // Each animator loops from the dot colour to white until its dot leaves the
                        // window: hiding removes the dots, and closing the screen detaches them.
                        colorAnimation.setRepeatCount(ValueAnimator.INFINITE);
                        colorAnimation.addUpdateListener(animator -> {
                            typingIndicatorImage.getDrawable().setColorFilter(new PorterDuffColorFilter((int) animator.getAnimatedValue(), PorterDuff.Mode.SRC_ATOP));
                        });
                        typingIndicatorImage.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                            @Override
                            public void onViewAttachedToWindow(View view) {
                            }

                            @Override
                            public void onViewDetachedFromWindow(View view) {
                                colorAnimation.cancel();
                            }
                        });
                        colorAnimation.start();
                    }
                    return true;
                }
            } else {
                // Reached whenever the flag is false, even if the widget branch made the container
                // visible above, so a false flag always ends hidden. The dots go, which stops
                // their animators; the next show adds them again.
                typingIndicatorContainer.removeAllViews();
                typingIndicatorContainer.setVisibility(View.GONE);
                return false;
            }
        } else {
            KBMLog.d("LannoDexConversationFragment", "setTypingIndicatorVisibility", "Typing indicator related views/context null. Returning.");
            return false;
        }
    }

}
