/*
 * Ends text editing when the keyboard reports a search or done action or an Enter key press. Focus
 * moves to the image, the keyboard closes, an empty field is hidden and the activity's text button
 * is refreshed.
 */
package com.symerex.android.instachat;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * Handles the keyboard's search, done and enter actions on the text field.
 */
class TextEditActionListener implements TextView.OnEditorActionListener {
    final EditImageFragment fragment;

    TextEditActionListener(EditImageFragment editImageFragment) {
        fragment = editImageFragment;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // && binds tighter than ||, so the key test needs a non-null event, ACTION_DOWN and ENTER;
        // the null check is needed because editor actions can arrive without a key event.
        if (actionId == EditorInfo.IME_ACTION_SEARCH
                || actionId == EditorInfo.IME_ACTION_DONE
                || event != null && (event.getAction() == KeyEvent.ACTION_DOWN)
                && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            // hide the keyboard
            fragment.editText.clearFocus();
            fragment.imageView.requestFocus();
            fragment.hideKeyboard();
            // hide the text field when it is empty
            if (fragment.editText.getText().toString().equalsIgnoreCase("")) {
                fragment.editText.setVisibility(View.INVISIBLE);
            }
            ((MainActivity) fragment.getActivity()).updateTextButton();
            // Returning true consumes the action; any other action returns false and gets default
            // handling.
            return true;
        }
        return false;
    }
}
