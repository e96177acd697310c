/*
 * Shows citation links as underlined text rows in a list; tapping a row opens its URL through
 * KBMLinkPreview. Rows reuse convertView when one is given. Each bind sets fresh text, a new click
 * handler and a new accessibility delegate.
 */
package com.lannodex.core.ui.conversation.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lannodex.core.api.conversation.CitationsObject;
import com.lannodex.core.ui.R;
import com.lannodex.core.ui.conversation.richmessaging.views.KBMLinkPreview;

import java.util.List;

public class KBMCitationsAdapter extends ArrayAdapter<CitationsObject.Citations> {

    private Context context;
    private List<CitationsObject.Citations> citationsList;

    public KBMCitationsAdapter(Context context, List<CitationsObject.Citations> citations) {
        // Resource id 0 is passed because getView inflates its own layout.
        super(context, 0, citations);
        this.context = context;
        this.citationsList = citations;
    }

    @Override
    public int getCount() {
        // Counts from the list kept here, which is the same list passed to the superclass.
        return citationsList.size();
    }

    @Nullable
    @Override
    public CitationsObject.Citations getItem(int position) {
        return citationsList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.kbm_citations_text, parent, false);
        }

        TextView textView = convertView.findViewById(R.id.citation_text);
        CitationsObject.Citations citationsObject = getItem(position);
        // The OR keeps the existing paint flags, so setting the flag again on a reused view
        // changes nothing.
        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        textView.setText((citationsObject.getLinkText()));
        textView.setOnClickListener(view -> {
            KBMLinkPreview.OpenLinkTask.openUrl(context, citationsObject.getLinkUrl());
        });

        // When accessibility reports the row as selected, focus moves to it before the event is
        // filled in.
        convertView.setAccessibilityDelegate(new View.AccessibilityDelegate() {

            @Override
            public void onInitializeAccessibilityEvent(@NonNull View host, @NonNull AccessibilityEvent event) {
                // if accessibility is on , and the view is getting interacted upon the text needs to be focused
                int eventType = event.getEventType();
                if (eventType == AccessibilityEvent.TYPE_VIEW_SELECTED) {
                    host.requestFocus();
                }
                super.onInitializeAccessibilityEvent(host, event);
            }
        });

        return convertView;
    }
}
