/*
 * Click handler that moves the activity to its edit state, then toggles the text editor and
 * refreshes the text button, in that order.
 */
package com.symerex.android.instachat;

import android.view.View;

class DoneClickListener implements View.OnClickListener {

    final MainActivity activity;

    DoneClickListener(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public void onClick(View v) {
        // hide/show all needed elements
        activity.setEditState();
        activity.editFragment.toggleTextEditor();
        activity.updateTextButton();
    }
}
