/*
 * Lets the user drag a view up and down over the edited image, and treats a touch that barely
 * moves as a tap that opens the text field for typing. ACTION_DOWN records the finger's offset
 * from the view's top margin and the start y. ACTION_MOVE sets the top margin to the finger y
 * minus that offset, clamped inside the image. ACTION_UP compares the finger y with the start y to
 * detect a tap. Both values are kept on the fragment so they last between events.
 */
package com.symerex.android.instachat;

import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

class DragTouchListener implements View.OnTouchListener {

    final EditImageFragment fragment;

    DragTouchListener(EditImageFragment editImageFragment) {
        fragment = editImageFragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // While the text field has focus, touches are not consumed and pass on to other handlers.
        if (fragment.editText.hasFocus()) {
            return false;
        }
        // Raw screen y is used because the view itself moves during the drag, and a view-relative
        // y would shift with it.
        int y = (int) event.getRawY();

        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // on touch down retrieve the view params
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();

                // remember the offset of the touch within the view
                fragment.touchOffsetY = y - layoutParams.topMargin;

                fragment.touchDownY = y;

                break;
            case MotionEvent.ACTION_UP:
                // a touch that barely moved counts as a click
                if (Math.abs(y - fragment.touchDownY) < 3)
                {
                    fragment.editText.setVisibility(View.VISIBLE);
                    // get focus
                    fragment.editText.requestFocus();
                    fragment.showKeyboard();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // get view params
                RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) v.getLayoutParams();

                // Example: a finger at 600 with offset 80 gives a top margin of 520.
                layoutParams1.topMargin = (y - fragment.touchOffsetY);

                // keep the view within the image
                if (layoutParams1.topMargin < 0)
                    layoutParams1.topMargin = 0;
                // The lower limit is the image height minus the text field height, the watermark
                // button height and twice the bottom margin; for example 1000 - 80 - 60 - 2*20 =
                // 820.
                if (layoutParams1.topMargin > fragment.imageView.getHeight() - fragment.editText.getHeight() - fragment.watermarkButton.getHeight() - (fragment.bottomMargin * 2))
                    layoutParams1.topMargin = fragment.imageView.getHeight() - fragment.editText.getHeight() - fragment.watermarkButton.getHeight() - (fragment.bottomMargin * 2);


                v.setLayoutParams(layoutParams1);
                break;
        }
        // Every event, handled or not, redraws the root view and refreshes the text button, and
        // returning true keeps the rest of the gesture coming here.
        fragment.rootView.invalidate();
        ((MainActivity) fragment.getActivity()).updateTextButton();
        return true;
    }
}
