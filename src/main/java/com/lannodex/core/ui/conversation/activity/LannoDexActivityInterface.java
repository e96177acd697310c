/*
 * Lets a list row start a screen for a result through its host; any Activity satisfies it.
 */
package com.lannodex.core.ui.conversation.activity;

import android.content.Intent;

public interface LannoDexActivityInterface {
    void startActivityForResult(Intent intent, int requestCode);
}
