/*
 * Declares an empty interface with no members.
 */
package com.symerex.android.instachat;

public interface Callback {
}
