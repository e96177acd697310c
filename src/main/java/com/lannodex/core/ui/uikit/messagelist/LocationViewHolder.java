/*
 * Shows a location message as a map thumbnail loaded in the background. The message text is turned
 * into a static map request signed with the app's geo API key, the ImageLoader fetches the bitmap
 * through FileClientService, and the plain text view is hidden. Tapping the image builds a maps
 * query from the location in the message and opens it with an ACTION_VIEW intent.
 */
package com.lannodex.core.ui.uikit.messagelist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lannodex.commons.commons.core.utils.LocationUtils;
import com.lannodex.commons.commons.image.ImageLoader;
import com.lannodex.commons.commons.image.ImageUtils;
import com.lannodex.commons.people.channel.Channel;
import com.lannodex.commons.people.contact.Contact;
import com.lannodex.core.LannoDex;
import com.lannodex.core.api.attachment.FileClientService;
import com.lannodex.core.api.conversation.Message;
import com.lannodex.core.ui.KBMCustomizationSettings;
import com.lannodex.core.ui.R;
import com.lannodex.core.ui.uilistener.LannoDexStoragePermissionListener;
import com.lannodex.core.ui.uilistener.ContextMenuClickListener;

import java.util.List;
import java.util.Locale;

/**
 * Shows a location message as a static map image that opens the location in a maps app on click.
 */
public class LocationViewHolder extends MessageViewHolder {

    private final RelativeLayout mainLayout;
    private final ImageLoader mapImageLoader;
    private final Context context;
    private final ImageView locationView;
    private final String geoApiKey;

    public LocationViewHolder(Context context, List<Message> messageList, Contact contact, Channel channel, ContextMenuClickListener listener, View itemView, LannoDexStoragePermissionListener lannoDexStoragePermissionListener, KBMCustomizationSettings kbmCustomizationSettings) {
        super(context, messageList, contact, channel, listener, itemView, lannoDexStoragePermissionListener, kbmCustomizationSettings);
        this.context = context;
        mainLayout = itemView.findViewById(R.id.chat_location);
        locationView = mainLayout.findViewById(R.id.static_mapview);

        // Casting to Activity means this holder must be built with an Activity context. The loader
        // is sized to the largest screen dimension, and processBitmap receives the same data
        // passed to loadImage, here the static map string.
        mapImageLoader = new ImageLoader(context, ImageUtils.getLargestScreenDimension((Activity) context)) {
            @Override
            protected Bitmap processBitmap(Object data) {
                return new FileClientService(LocationViewHolder.this.context).loadMessageImage(LocationViewHolder.this.context, (String) data);
            }
        };
        // Read once per holder and reused for every message bound to it.
        this.geoApiKey = LannoDex.getInstance(context).getGeoApiKey();
    }


    private ViewGroup.LayoutParams getImageLayoutParam(boolean outBoxType) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        // 60 dp in pixels; at a density of 2 that is 120 px.
        float marginPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, context.getResources().getDisplayMetrics());
        ViewGroup.MarginLayoutParams params;
        if (outBoxType) {
            params = new RelativeLayout.LayoutParams(metrics.widthPixels + ((int) marginPx * 2), ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins((int) marginPx, 0, (int) marginPx, 0);
        } else {
            // Incoming width is the screen width minus twice the 60 dp value. For example, a 1080
            // px screen at density 2 gives 1080 - 240 = 840 px, with no margins.
            params = new LinearLayout.LayoutParams(metrics.widthPixels - ((int) marginPx * 2), ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, 0);
        }
        return params;
    }

    @Override
    public void setUpHolder() {
        super.setUpHolder();
        mapImageLoader.setImageFadeIn(false);
        // Always the incoming layout, whatever the message direction.
        mainLayout.setLayoutParams(getImageLayoutParam(false));

        mainLayout.setVisibility(View.VISIBLE);

        mapImageLoader.setImageFadeIn(false);
        locationView.setVisibility(View.VISIBLE);
        // The offline map thumbnail is shown while the image loads.
        mapImageLoader.setLoadingImageResourceId(R.drawable.kbm_map_offline_thumbnail);
        mapImageLoader.loadImage(LocationUtils.loadStaticMap(message.getMessage(), geoApiKey), locationView);
        // The map image stands in for the message text, so the raw text is hidden.
        messageTextView.setVisibility(View.GONE);


        locationView.setOnClickListener(v -> {
            // The location is pulled out of the message text again at tap time, so the query
            // always matches the currently bound message.
            String uri = String.format(Locale.ENGLISH,
                    "http://maps.google.com/maps?q=" + LocationUtils.getLocationFromMessage(message.getMessage()));

            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(uri));
            // The view intent is started from the activity context held by the base holder,
            // letting the platform pick an app that handles the maps link.
            activityContext.startActivity(intent);
        });

    }


}
