/*
 * Tests MainActivity's edit state: each test brings the screen to confirm state and taps the tick,
 * then works on the edit fragment's caption EditText. The tests cover toggling the caption editor
 * with the text button and with taps on the image, refusing text wider than the image, keeping a
 * dragged caption inside the image, the watermark link, and how logEvent reaches the event,
 * analytics and Facebook loggers, with empty values logged as null.
 */
package com.symerex.android.instachat;

import static com.symerex.android.instachat.CameraScreenTest.loggedEvent;
import static com.symerex.android.instachat.Harness.drawableId;
import static com.symerex.android.instachat.Harness.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** Edit state: the caption editor, the watermark link, and where events are logged. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditScreenTest {
    private MainActivity main;
    private EditText caption;

    @Before
    public void openEditState() {
        main = Harness.startMain(null);
        // Confirm state without a photo is enough to reach edit state through the tick button.
        main.setConfirmState();
        main.tickButton.performClick();
        caption = main.editFragment.editText;
    }

    @Test
    public void textButtonTogglesTheCaptionEditorAndLogsANewCaption() {
        // The first click opens the editor with focus and a red icon; the second drops focus but
        // keeps the caption shown and logs add_text with its text.
        main.rightButton.performClick();
        assertTrue(shown(caption) && caption.hasFocus());
        assertEquals(R.drawable.text_btn_red, drawableId(main.rightButton));

        caption.setText("Hello");
        main.rightButton.performClick();
        assertFalse(caption.hasFocus());
        assertTrue(shown(caption));
        assertEquals(R.drawable.text_btn, drawableId(main.rightButton));
        assertTrue(loggedEvent("add_text: Hello"));
    }

    @Test
    public void textWiderThanTheImageIsRefused() {
        main.rightButton.performClick();
        // Appends "W" one at a time and stops once an append is refused, so the length no longer
        // matches the count; 100 caps the loop if nothing is ever refused.
        for (int typed = 0; typed < 100 && caption.getText().length() == typed; typed++) {
            caption.getText().append("W");
        }
        String text = caption.getText().toString();
        assertTrue(text.length() > 5 && text.length() < 100);
        assertEquals(text.length(), caption.getSelectionStart());
        android.graphics.Rect bounds = new android.graphics.Rect();
        caption.getPaint().getTextBounds(text + "W", 0, text.length() + 1, bounds);
        // One more "W" would make the text at least as wide as the image less 12 px, which is
        // where appending stops.
        assertTrue(bounds.width() >= main.editFragment.imageView.getWidth() - 12);

        caption.setText("");
        // An over-wide append is rejected as a whole rather than cut short, leaving the field
        // empty.
        caption.getText().append(text + "W");
        assertEquals("", caption.getText().toString());
    }

    @Test
    public void captionDragsOnlyWithinTheImage() {
        EditImageFragment fragment = main.editFragment;
        touch(caption, MotionEvent.ACTION_DOWN, 100);
        // A huge downward move clamps the top margin at the image height less the caption, the
        // watermark button and two bottom margins; a huge upward move clamps it at 0.
        touch(caption, MotionEvent.ACTION_MOVE, 100000);
        int limit = fragment.imageView.getHeight() - caption.getHeight() - fragment.watermarkButton.getHeight()
                - 2 * fragment.bottomMargin;
        assertEquals(limit, ((RelativeLayout.LayoutParams) caption.getLayoutParams()).topMargin);

        touch(caption, MotionEvent.ACTION_MOVE, -100000);
        assertEquals(0, ((RelativeLayout.LayoutParams) caption.getLayoutParams()).topMargin);
    }

    @Test
    public void tapOnTheImageOpensAndClosesTheEditorAndDoneHidesAnEmptyOne() {
        EditImageFragment fragment = main.editFragment;
        // Each tap on the image toggles the editor; IME_ACTION_NEXT leaves it open, while DONE on
        // an empty caption hides it and drops focus.
        touch(fragment.imageView, MotionEvent.ACTION_UP, 10);
        assertTrue(shown(caption) && caption.hasFocus());
        touch(fragment.imageView, MotionEvent.ACTION_UP, 10);
        assertFalse(shown(caption));

        touch(fragment.imageView, MotionEvent.ACTION_UP, 10);
        caption.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        caption.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(shown(caption) || caption.hasFocus());
    }

    @Test
    public void watermarkButtonOpensThePromoLink() {
        main.watermarkButton.performClick();

        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://promo.example/coffee", browser.getDataString());
    }

    @Test
    public void logEventReachesEachLoggerWithNullForEmptyValues() {
        // Debug mode and the app-events behaviour make the Facebook SDK log each event it creates,
        // so the test can find it.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        ShadowLog.clear();
        // The empty event name and the null info are both expected as the string "null", at the
        // priority passed.
        main.logEvent("", null, Log.WARN);

        ShadowLog.LogItem event = ShadowLog.getLogsForTag("EventLogger").get(0);
        assertEquals("null: null", event.msg);
        assertEquals(Log.WARN, event.type);
        String hit = ShadowLog.getLogsForTag("GoogleAnalytics").get(0).msg;
        // The analytics hit carries the priority as its value: Log.WARN is 5.
        assertTrue(hit, hit.contains("category=null") && hit.contains("action=null") && hit.contains("value=5"));
        boolean facebook = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            facebook |= item.msg.contains("Created app event") && item.msg.contains("\"_eventName\":\"null\"")
                    && item.msg.contains("\"info\":\"null\"");
        }
        assertTrue(facebook);
    }

    /**
     * Builds one MotionEvent at x 10 and the given y, dispatches it to the view and recycles it.
     */
    private static void touch(android.view.View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 10, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
