/*
 * Hosts the media picker used for sending: onCreate builds a brand-coloured toolbar, asks for
 * storage permission and places a CameraFragment in the main layout on the back stack. Fragments
 * then drive the activity through the toolbar and media-selection callbacks and the public
 * selection fields. Back and up navigation either pop the top fragment or hand the event to a
 * fragment that implements BackPressedListener. onResume and onPause set isActivityVisible, which
 * gates popFragment, and also start and stop the alive broadcast.
 */
package com.lannodex.core.ui.conversation.activity;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lannodex.commons.commons.core.utils.Utils;
import com.lannodex.commons.people.channel.Channel;
import com.lannodex.commons.people.contact.Contact;
import com.lannodex.core.ui.KBMAccessibilityUtils;
import com.lannodex.core.ui.R;
import com.lannodex.core.ui.conversation.KBMIsAliveBroadcaster;
import com.lannodex.core.ui.conversation.adapter.GalleryObject;
import com.lannodex.core.ui.conversation.fragment.BackPressedListener;
import com.lannodex.core.ui.conversation.fragment.CameraFragment;
import com.lannodex.core.ui.conversation.fragment.GalleryFragment;
import com.lannodex.core.ui.conversation.fragment.MediaSelectedListener;
import com.lannodex.core.ui.instruction.LannoDexPermissions;
import com.lannodex.core.ui.uilistener.CustomToolbarListener;
import com.lannodex.core.widget.WidgetLocalRepository;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

public class ShareMediaActivity extends AppCompatActivity implements CustomToolbarListener, MediaSelectedListener {

    public static final int SEND_MEDIA_REQUEST_CODE = 100;
    public static final String ARG_SEND_MEDIA_FILEPATHS = "ARG_SEND_MEDIA_FILEPATHS";
    public ArrayList<GalleryObject> galleryObjects;
    public boolean isActivityVisible;
    /**
     * Public so that fragments can read and add chosen items; it starts empty and is never null
     * here.
     */
    public ArrayList<GalleryObject> selectedGalleryObjects = new ArrayList<>();
    /**
     * Becomes true once enableMultiSelectMode runs, and nothing in this class sets it back to
     * false.
     */
    public boolean multiSelectModeEnabled;
    private TextView toolbarTitle;
    private Toolbar myToolbar;
    private ImageButton backButton;
    private ImageView conversationContactPhoto;
    protected ActionBar mActionBar;
    private LannoDexPermissions lannoDexPermissions;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kbm_activity_share_media);
        toolbarTitle = findViewById(R.id.toolbar_title);
        myToolbar = findViewById(R.id.my_toolbar);
        backButton = myToolbar.findViewById(R.id.back_button);
        // The touch listener moves focus to the button on press, and the click then runs the same
        // back handling as the system back key.
        backButton.setOnTouchListener(requestFocusTouchListener);
        backButton.setOnClickListener(view -> onBackPressed());

        // Storage permission is requested at startup, before the camera or gallery fragments read
        // any media.
        lannoDexPermissions = new LannoDexPermissions(this, findViewById(R.id.footerAd));
        lannoDexPermissions.checkRuntimePermissionForStorage();

        conversationContactPhoto = myToolbar.findViewById(R.id.conversation_contact_photo);
        toolbarTitle = myToolbar.findViewById(R.id.toolbar_title);
        KBMAccessibilityUtils.setAccessibilityHeading(toolbarTitle);

        // setContentInsetsAbsolute takes left then right, so the zero always lands on the start
        // side (right in RTL, left in LTR) and the end side gets the navigation start inset.
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            myToolbar.setContentInsetsAbsolute(myToolbar.getContentInsetStartWithNavigation(), 0);
        } else {
            myToolbar.setContentInsetsAbsolute(0, myToolbar.getContentInsetStartWithNavigation());
        }
        setSupportActionBar(myToolbar);
        mActionBar = getSupportActionBar();

        // This second permissions helper has no footer layout and is the one handed to the camera
        // fragment.
        LannoDexPermissions cameraFragmentPermissions = new LannoDexPermissions(this);

        // Must run after myToolbar, backButton and toolbarTitle are assigned, because it styles
        // all three.
        applyBrandColor();

        CameraFragment cameraFragment = CameraFragment.newInstance();
        cameraFragment.setLannoDexPermissions(cameraFragmentPermissions);

        // The first fragment goes on the back stack, so the back-stack count is at least 1 from
        // the start and back presses take the fragment branch first.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_layout, cameraFragment, "CameraFragment").addToBackStack("CameraFragment").commit();
    }

    public View.OnTouchListener requestFocusTouchListener = (v, event) -> {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (!v.isFocused()) {
                v.requestFocus();
            }
        }
        // Returning false leaves the event unconsumed, so the click listener still fires.
        return false;
    };

    @Override
    public void setToolbarTitle(String title) {
        toolbarTitle.setText(title);

    }

    @Override
    public void setToolbarImage(Contact contact, Channel channel) {

    }

    @Override
    public void hideToolbarImage() {
        conversationContactPhoto.setVisibility(View.GONE);

    }

    @Override
    public void hideProfilePic() {

    }

    @Override
    protected void onPause() {
        // The broadcast stops before super.onPause, and onResume restarts it after super.onResume,
        // so it runs only while the activity is resumed.
        KBMIsAliveBroadcaster.stopBroadcast();
        isActivityVisible = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityVisible = true;
        KBMIsAliveBroadcaster.startBroadcast(this);
    }

    /**
     * A null name pops only the top entry; a name pops every entry down to and including that
     * transaction. Nothing is popped while the activity is paused, which avoids changing the back
     * stack after its state may have been saved.
     */
    public void popFragment(String nameOfTransaction) {
        if (!isActivityVisible) {
            return;
        }
        if (nameOfTransaction == null) {
            getSupportFragmentManager().popBackStack();
        } else {
            getSupportFragmentManager().popBackStack(nameOfTransaction, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void enableMultiSelectMode() {
        multiSelectModeEnabled = true;
        // This expects a fragment added with the tag "GalleryFragment"; findFragmentByTag returns
        // null otherwise, and the next call would throw.
        GalleryFragment galleryFragment = (GalleryFragment) getSupportFragmentManager().findFragmentByTag("GalleryFragment");
        galleryFragment.enableMultiSelectMode();
    }

    public void showErrorMessageView(final String errorMessage) {
        // Any exception raised while building or showing the snackbar is swallowed, so a failure
        // simply drops the message.
        try {

            Snackbar snackbar = Snackbar
                    .make(findViewById(R.id.footerAd), errorMessage, Snackbar.LENGTH_LONG);
            snackbar.setAction(getString(R.string.com_kbm_ok_alert), view -> snackbar.dismiss());
            // This keeps the duration already given to make.
            snackbar.setDuration(Snackbar.LENGTH_LONG);
            ViewGroup contentLay = (ViewGroup) snackbar.getView();
            TextView actionView = contentLay.findViewById(R.id.snackbar_action);
            actionView.setTextColor(Color.YELLOW);
            contentLay.setBackgroundColor(getResources().getColor(R.color.error_background_color));
            TextView txtv = contentLay.findViewById(R.id.snackbar_text);
            // Allows up to five lines of error text instead of the default limit.
            txtv.setMaxLines(5);
            snackbar.show();
        } catch (Exception exception) {
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Mirrors onBackPressed for the toolbar's up arrow and returns true whenever a back-stack
        // entry was handled.
        if (getSupportFragmentManager().getBackStackEntryCount() >= 1) {
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.main_layout);
            if (!(currentFragment instanceof BackPressedListener)) {
                getSupportFragmentManager().popBackStack();
            } else {
                ((BackPressedListener) currentFragment).onBackPressed();
            }
            return true;
        }
        return super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() >= 1) {
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.main_layout);
            if (!(currentFragment instanceof BackPressedListener)) {
                getSupportFragmentManager().popBackStack();
            } else {
                ((BackPressedListener) currentFragment).onBackPressed();
            }
        } else {
            // Only when the back stack is empty does the default behaviour run, which finishes the
            // activity.
            super.onBackPressed();
        }
    }

    private void applyBrandColor() {
        String brandColor = WidgetLocalRepository.getInstance(this).getBrandColor();
        int primaryColor, statusBarColor, primaryTextColor;
        if (!TextUtils.isEmpty(brandColor)) {
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, such
            // as a colour without its leading '#'.
            primaryColor = Color.parseColor(brandColor);
            statusBarColor = primaryColor;
            primaryTextColor = Utils.getColorContrast(primaryColor);
        } else {
            // With no brand colour set, the colours come from theme attributes, with colour
            // resources as the fallback.
            primaryColor = MaterialColors.getColor(this, R.attr.actionBarColor, ContextCompat.getColor(this, R.color.actionBarColor));
            statusBarColor = MaterialColors.getColor(this, R.attr.themeColorPrimaryDark, ContextCompat.getColor(this, R.color.brand_messenger_theme_color_primary_dark));
            primaryTextColor = MaterialColors.getColor(this, R.attr.actionBarTextColor, ContextCompat.getColor(this, R.color.actionBarTextColor));
        }
        myToolbar.setBackgroundColor(primaryColor);
        final Drawable drawable = backButton.getDrawable();
        final Drawable wrapped = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(wrapped, primaryTextColor);
        toolbarTitle.setTextColor(primaryTextColor);
        // Light text (luminance above 0.5) implies a dark bar, so the dark AppCompat overlay is
        // applied; white text, for example, has luminance 1.0 and selects
        // ThemeOverlay_AppCompat_Dark.
        boolean isDarkColor = ColorUtils.calculateLuminance(primaryTextColor) > 0.5;
        if (isDarkColor) {
            myToolbar.getContext().setTheme(R.style.ThemeOverlay_AppCompat_Dark);
        } else {
            myToolbar.getContext().setTheme(R.style.ThemeOverlay_AppCompat_Light);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Setting the status bar colour needs API 21 or later.
            getWindow().setStatusBarColor(statusBarColor);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = getWindow().getDecorView();
            // A light status bar (luminance above 0.5) gets the flag that draws dark icons;
            // otherwise every system UI flag is cleared to 0, which also drops any other flags
            // that were set.
            boolean isLightStatusBar = ColorUtils.calculateLuminance(statusBarColor) > 0.5;
            if (isLightStatusBar) {
                decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }
    }
}
