/*
 * Forwards the negative button click to the fragment's current activity as onNegative. A detached
 * fragment has a null activity, so the click does nothing, and an activity that does not implement
 * DialogActionListener fails the cast.
 */
package com.symerex.android.instachat;

import android.content.DialogInterface;

class NegativeClickListener implements DialogInterface.OnClickListener {
	final MessageDialogFragment dialog;
	NegativeClickListener(MessageDialogFragment dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		DialogActionListener listener = (DialogActionListener) dialog.getActivity();
		if (listener != null) {
			listener.onNegative();
		}
	}
}
