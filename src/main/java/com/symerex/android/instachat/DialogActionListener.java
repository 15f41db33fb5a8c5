/*
 * Callbacks that the dialog button listeners invoke on the hosting activity, one per button.
 */
package com.symerex.android.instachat;

public interface DialogActionListener {
	void onPositive();
	void onNegative();
}
