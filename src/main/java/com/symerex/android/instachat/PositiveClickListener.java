/*
 * Forwards the positive button click to the fragment's current activity as onPositive. A detached
 * fragment has a null activity, so the click does nothing, and an activity that does not implement
 * DialogActionListener fails the cast.
 */
package com.symerex.android.instachat;

import android.content.DialogInterface;

class PositiveClickListener implements DialogInterface.OnClickListener {
	final MessageDialogFragment dialog;
	PositiveClickListener(MessageDialogFragment dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		DialogActionListener listener = (DialogActionListener) dialog.getActivity();
		if (listener != null) {
			listener.onPositive();
		}
	}
}
