/*
 * Abstract base for message list rows: subclasses take their Message through setMessage and fill
 * their views in setUpHolder.
 */
package com.lannodex.core.ui.uikit.messagelist;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lannodex.core.api.conversation.Message;

public abstract class GenericViewHolder extends RecyclerView.ViewHolder {

    public GenericViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    public abstract void setUpHolder();

    public abstract void setMessage(Message message);
}
