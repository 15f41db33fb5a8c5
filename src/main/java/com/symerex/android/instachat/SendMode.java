/*
 * Launch contexts of the capture flow; modeToString turns each one into its lowercase log name.
 */
package com.symerex.android.instachat;

public enum SendMode {
	Send,
	Reply,
	Compose,
	Cancel,
	Reminder
}
