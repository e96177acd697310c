/*
 * Backs a Spinner that shows a dropdown message's options: getView draws the closed spinner and
 * getDropDownView draws each popup row. Two fields drive both. selectedPosition places the tick
 * and, once the adapter is disabled, fixes the text the closed spinner shows. isDisabled greys out
 * text and backgrounds, blocks row picks and changes the spoken descriptions. Callers report each
 * pick through setSelectedPosition, and setDisabled freezes the control on that pick.
 */
package com.lannodex.core.ui.conversation.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.lannodex.commons.commons.core.utils.Utils;
import com.lannodex.core.ui.R;

import java.lang.reflect.Method;
import java.util.List;

public class DropdownMessageAdapter extends ArrayAdapter<DropdownMessagePayloadObject.DropdownMessageOptionsObject> {
    private final List<DropdownMessagePayloadObject.DropdownMessageOptionsObject> dropdownMessageOptionsObjects;
    private final Context context;
    /**
     * Index into the options list; starting at 0 puts the tick on the first entry until
     * setSelectedPosition is called.
     */
    private int selectedPosition = 0;
    public boolean isDisabled = false;
    private Spinner spinner;


    public DropdownMessageAdapter(Context context, List<DropdownMessagePayloadObject.DropdownMessageOptionsObject> options, Spinner spinner) {
        super(context, 0, options);
        this.context = context;
        this.dropdownMessageOptionsObjects = options;
        this.spinner = spinner;
    }

    /**
     * Overrides the adapter's per-row enabled check; once disabled, every row reports false, so
     * none can be picked from the popup.
     */
    public boolean isEnabled(int position)
    {
        if (isDisabled) {
            return false;
        }
        return true;
    }

    @Override
    public int getCount() {
        return dropdownMessageOptionsObjects.size();
    }

    @Nullable
    @Override
    public DropdownMessagePayloadObject.DropdownMessageOptionsObject getItem(int position) {
        return dropdownMessageOptionsObjects.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_item, parent, false);
        }

        TextView textView = convertView.findViewById(android.R.id.text1);
        DropdownMessagePayloadObject.DropdownMessageOptionsObject option = getItem(position);

        // When disabled, the closed spinner ignores the requested position and always shows the
        // option at selectedPosition, so the last choice stays on screen.
        if (isDisabled) {
            textView.setText(dropdownMessageOptionsObjects.get(selectedPosition).getDisplayText());
        } else {
            textView.setText(option.getDisplayText());
        }

        textView.setTextColor(isDisabled ? Utils.getColor(context, R.color.kbm_spinner_deactivated_text_color) : Color.parseColor("#464646"));
        return convertView;
    }


    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.kbm_spinner_item_layout, parent, false);
        }

        DropdownMessagePayloadObject.DropdownMessageOptionsObject option = getItem(position);

        ConstraintLayout spinnerRoot = convertView.findViewById(R.id.spinner_root);
        TextView textView = convertView.findViewById(R.id.spinner_text);
        ImageView selected = convertView.findViewById(R.id.spinner_tick);

        textView.setText(option.getDisplayText());

        if (selectedPosition == position) {
            selected.setVisibility(View.VISIBLE);
        } else {
            selected.setVisibility(View.INVISIBLE);
        }

        textView.setTextColor(isDisabled ? Utils.getColor(context, R.color.kbm_dropdown_deactivated_text_color) : Color.parseColor("#464646"));

        // Lets keyboard users confirm a row with Enter. On key down it selects the row unless the
        // adapter is disabled, then closes the popup in either case. Every other key or action
        // returns false so normal handling continues.
        spinnerRoot.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                if (!isDisabled) {
                    spinner.setSelection(position);
                }
                // Closes the open dropdown popup
                try {
                    // onDetachedFromWindow is not public on Spinner, so it is looked up by
                    // reflection and made accessible; if that fails, the stack trace is printed
                    // and the key is still consumed.
                    Method method = Spinner.class.getDeclaredMethod("onDetachedFromWindow");
                    method.setAccessible(true);
                    method.invoke(spinner);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true; // return true to consume the event
            }
            return false; // return false to pass on the event
        });

        String contentDescription;

        // Disabled rows are announced with a disabled prefix, the text and a selected or
        // unselected suffix, so the chosen row can still be told apart. Enabled rows get only the
        // text plus a fixed suffix.
        if(isDisabled){
            spinnerRoot.setBackgroundColor(Utils.getColor(context,R.color.kbm_dropdown_deactivated_bg_color));
            contentDescription = context.getString(R.string.com_kbm_dropdown_item_disabled_content_description) + textView.getText() + ((selectedPosition == position) ? context.getString(R.string.com_kbm_dropdown_item_selected_content_description) : context.getString(R.string.com_kbm_dropdown_item_unselected_content_description));
        } else {
            contentDescription = textView.getText() + context.getString(R.string.com_kbm_dropdown_item_content_description_suffix);
            spinnerRoot.setBackgroundColor(Utils.getColor(context, R.color.white));
        }

        convertView.setContentDescription(contentDescription);
        // The row is never marked selected for accessibility, and a selection event's text is
        // replaced by the description built above, so screen readers speak only that description.
        convertView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setSelected(false);
            }

            @Override
            public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
                super.onPopulateAccessibilityEvent(host, event);
                if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_SELECTED) {
                    event.getText().clear();
                    event.getText().add(contentDescription);
                }
            }
        });

        return convertView;
    }

    /**
     * Redraws the list so the tick, and the closed spinner text when disabled, follow the new
     * position; position must be a valid index into the options.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Only sets the flag; views pick it up the next time the adapter draws them.
     */
    public void setDisabled() {
        this.isDisabled = true;
    }
}
