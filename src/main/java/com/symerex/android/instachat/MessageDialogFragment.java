/*
 * A dialog fragment that shows a title, a message and up to two buttons from strings stored in its
 * arguments, so they survive re-creation. Button clicks go through PositiveClickListener and
 * NegativeClickListener to the host activity's DialogActionListener methods.
 */
package com.symerex.android.instachat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class MessageDialogFragment extends DialogFragment {
	public static MessageDialogFragment newInstance(Context context, String title, String message, String positive, String negative) {
		MessageDialogFragment f = new MessageDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		args.putString("positive", positive);
		args.putString("negative", negative);
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Missing values fall back: the title to "Alert", the positive label to "OK", and the
		// message and negative label to empty.
		String title = getArguments().getString("title");
		if (title == null) {
			title = "Alert";
		}
		String message = getArguments().getString("message");
		if (message == null) {
			message = "";
		}
		String positive = getArguments().getString("positive");
		if (positive == null) {
			positive = "OK";
		}
		String negative = getArguments().getString("negative");
		if (negative == null) {
			negative = "";
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
			.setTitle(title)
			.setMessage(message);
		builder.setPositiveButton(positive, new PositiveClickListener(this));
		// An empty or missing negative label produces a dialog with a single button.
		if (!negative.equals("")){
			builder.setNegativeButton(negative, new NegativeClickListener(this));
		}
		return builder.create();
	}
}
