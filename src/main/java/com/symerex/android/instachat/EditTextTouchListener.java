/*
 * Handles taps on the text field. On release it either reveals and focuses a hidden field and
 * opens the keyboard, or ends editing. Ending editing hides an empty field, logs text that differs
 * from the last logged text, then moves focus to the image and hides the keyboard.
 */
package com.symerex.android.instachat;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

class EditTextTouchListener implements View.OnTouchListener {

    final EditImageFragment fragment;

    EditTextTouchListener(EditImageFragment imageFragment) {
        fragment = imageFragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
                // Only INVISIBLE is checked; a field in any other state goes to the end-of-editing
                // branch.
                if (fragment.editText.getVisibility() == View.INVISIBLE) {
                    // let's make sure editText is visible
                    fragment.editText.setVisibility(View.VISIBLE);
                    // get focus
                    fragment.editText.requestFocus();
                    fragment.showKeyboard();
                } else {
                    // hide the empty text field, or log newly entered text
                    if (fragment.editText.getText().toString().equalsIgnoreCase("")) {
                        fragment.editText.setVisibility(View.INVISIBLE);
                    } else if (!fragment.editText.getText().toString().equalsIgnoreCase(fragment.lastSentText)) {

                        MainActivity activity = (MainActivity) fragment.getActivity();
                        activity.logEvent("add_text", fragment.editText.getText().toString(), Log.INFO);
                        fragment.lastSentText = fragment.editText.getText().toString();
                    }
                    // remove focus
                    fragment.editText.clearFocus();
                    // Moving focus to the image takes it from the text field, which lets
                    // DragTouchListener handle drags again.
                    fragment.imageView.requestFocus();
                    fragment.hideKeyboard();
                }
                break;
        }
        ((MainActivity) fragment.getActivity()).updateTextButton();
        // All events are consumed, not only ACTION_UP.
        return true;
    }

}
