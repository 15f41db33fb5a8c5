package com.symerex.android.instachat;

/**
 * Screen states, in order of the flow: capture, confirm, edit.
 */
public enum MainViewState {
    MainViewCaptureState, // snap picture mode
    MainViewConfirmState, // confirm new picture state
    MainViewEditState     // add final touches + share
}
