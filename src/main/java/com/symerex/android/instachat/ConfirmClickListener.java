/*
 * Click handler that toggles the edit fragment's text editor, then refreshes the activity's text
 * button to match the new editor state.
 */
package com.symerex.android.instachat;

import android.view.View;

class ConfirmClickListener implements View.OnClickListener {
    final MainActivity activity;

    ConfirmClickListener(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public void onClick(View v) {
        // hide/show all needed elements
        activity.editFragment.toggleTextEditor();
        activity.updateTextButton();
    }
}
