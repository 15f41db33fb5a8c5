/*
 * Shows a photo cropped to a square the width of the display, with an optional caption EditText
 * and a watermark toggle, and shares the composed image to Messenger. A TextWatcher keeps the
 * caption narrower than the image, and toggleTextEditor moves the editor between hidden, editing
 * and done. shareImage saves a thumbnail on a background thread, draws the caption bar and
 * watermark onto a copy of the photo, writes it as a PNG and hands its Uri to Messenger. The
 * watermark switch is MainActivity.watermarkOn, which this fragment reads and writes.
 * setMainActivity must run before sharing, because the drawn watermark takes its size from the
 * laid-out button.
 */
package com.symerex.android.instachat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;

import java.io.File;
import java.io.FileOutputStream;
import java.util.SortedMap;
import java.util.TreeMap;

public class EditImageFragment extends Fragment implements TextWatcher{
    RelativeLayout imageReviewLayout;
    ImageView imageView;
    EditText editText;
    private MainActivity mainActivity;
    private Bitmap currentBitmap;
    private Context context;
    private Callback listener;
    /**
     * When false, the next width check is skipped; afterTextChanged sets it back to true.
     */
    private boolean checkTextWidth;
    /**
     * Caption text as it was before the current edit, restored when the edit would be too wide.
     */
    private String previousText;
    ImageButton watermarkButton;
    /**
     * In dp; renderTextBitmap converts it to pixels.
     */
    private int barHeight;
    /**
     * In pixels; the gap between the drawn watermark and the bottom edge of the image.
     */
    int bottomMargin;
    View rootView;
    /**
     * Last caption logged as add_text, so the same text is not logged twice in a row.
     */
    String lastSentText;
    int touchOffsetY, touchDownY;

    /**
     * The EditText gets a DragTouchListener and the image gets an EditTextTouchListener; both are
     * given this fragment.
     */
    private View.OnTouchListener editTextTouchListener = new DragTouchListener(this);
    private View.OnTouchListener imageTouchListener = new EditTextTouchListener(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        lastSentText = "";
        // A view from an earlier inflation is detached from its old parent so it can be reused if
        // inflating again fails.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        try {
            rootView = inflater.inflate(R.layout.fragment_edit_image_view, container, false);
        } catch (InflateException e) {
            /* keep the previously inflated view */
        }
        context = rootView.getContext();
        imageView = (ImageView) rootView.findViewById(R.id.edit_image_view);
        editText = (EditText) rootView.findViewById(R.id.edit_text_view);
        imageReviewLayout = (RelativeLayout) rootView.findViewById(R.id.image_review_fragment_view);
        // The review layout starts hidden.
        imageReviewLayout.setVisibility(View.INVISIBLE);

        rootView.requestFocus();
        mainActivity = (MainActivity) getActivity();

        // 20 dp in pixels; for example, with xdpi 320 this is 40 px.
        bottomMargin = dpToPx(20);
        barHeight = 40;
        checkTextWidth = true;

        // Each time the view is created, the watermark goes back to on.
        mainActivity.watermarkOn = true; // Set watermark default to on.

        setupImageView();
        setupEditText();

        return rootView;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement Callback; otherwise attaching fails with a
            // ClassCastException.
            listener = (Callback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        // Needs the host activity's layout, because the watermark button is looked up there.
        setupWatermark();
    }

    public void setImage(Bitmap image, File outputFile) {
        if (image != null) {
            // Crops to a square whose side is the display width; a 4000x3000 photo on a 1080 px
            // display becomes 1080x1080.
            currentBitmap = scaleCrop(image, getDisplayWidth(), getDisplayWidth());
            imageView.setImageBitmap(currentBitmap);
        }
    }

    private int getDisplayWidth() {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    public void setupEditText() {
        editText.clearFocus();
        editText.setOnTouchListener(editTextTouchListener);
        editText.addTextChangedListener(this);
        editText.setVisibility(View.INVISIBLE);
        TextEditActionListener enterListener = new TextEditActionListener(this);
        editText.setOnEditorActionListener(enterListener);
    }

    public void setupImageView() {
        enableImageTouch();
    }

    public void setupWatermark() {
        watermarkButton = (ImageButton) mainActivity.findViewById(R.id.button_watermark);
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScaled = false;
        Bitmap watermark = BitmapFactory.decodeResource(getResources(), R.drawable.watermark, opt);

        RelativeLayout.LayoutParams watermarkLayoutParams =
                (RelativeLayout.LayoutParams)watermarkButton.getLayoutParams();
        // The button is a third of the display wide, and its height keeps the watermark's aspect
        // ratio. For example, with a 360 px display and a 300x150 image, the button is 120x60.
        watermarkLayoutParams.width = getDisplayWidth() / 3;

        float scaledWidth = (float) watermarkLayoutParams.width / watermark.getWidth();
        watermarkLayoutParams.height = (int)(watermark.getHeight() * scaledWidth);
        watermarkButton.setLayoutParams(watermarkLayoutParams);
        updateWatermarkAlpha();
    }

    final void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    final void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public void resetEditText() {
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams)editText.getLayoutParams();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Centres the editor vertically on the image; a 1080 px image and a 120 px editor give a
        // top margin of 480.
        layoutParams.topMargin = (imageView.getHeight() - editText.getHeight()) / 2;
        editText.setLayoutParams(layoutParams);
        editText.setText("");
        editText.setVisibility(View.INVISIBLE);
    }

    private Bitmap renderTextBitmap() {
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams)editText.getLayoutParams();

        // The editor's top margin is passed in for both the text and the bar, so the drawn bar
        // sits where the editor was on screen.
        return composeBitmap(editText.getText().toString(), params.topMargin,
                params.topMargin, (int) editText.getTextSize(),  dpToPx(barHeight), mainActivity.watermarkOn);
    }

    public static Bitmap scaleCrop(Bitmap source, int newWidth, int newHeight) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        // Compute the scaling factors to fit the new width and height, respectively.
        // To cover the final image, the final scaling will be the bigger
        // of these two.
        float xScale = (float) newWidth / sourceWidth;
        float yScale = (float) newHeight / sourceHeight;

        float scaledWidth;
        float scaledHeight;
        int left;
        int top;
        // The larger scale is chosen so that the image covers the target, and the overflow is cut
        // equally from both sides. For example, 4000x3000 to 1080x1080 gives xScale 0.27 and
        // yScale 0.36, so the image scales to 1440x1080 and 180 px is cut from each side.
        if (xScale > yScale) {
            scaledHeight = sourceHeight * xScale;
            // Center the crop vertically.
            top = (int) ((scaledHeight - newHeight) / 2.0F);
            scaledWidth = newWidth;
            left = 0;
        } else {
            scaledHeight = newHeight;
            scaledWidth = sourceWidth * yScale;
            top = 0;
            // Center the crop horizontally.
            left = (int) ((scaledWidth - newWidth) / 2.0F);
        }

        // Scale the source and cut out the requested size.
        Bitmap bitmap = Bitmap.createScaledBitmap(source, (int) scaledWidth, (int) scaledHeight, true);
        return Bitmap.createBitmap(bitmap, left, top, newWidth, newHeight);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Snapshot that onTextChanged restores if the new text is too wide.
        previousText = editText.getText().toString();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (checkTextWidth) {
            Rect textBounds = new Rect();
            editText.getPaint().getTextBounds(s.toString(), 0, s.toString().length(), textBounds);

            // Text is refused once it comes within 12 px of the image width.
            if (textBounds.width() >= (imageView.getWidth() - 12)) {
                // setText re-enters beforeTextChanged, which snapshots the refused text.
                String accepted = previousText;
                editText.setText(accepted);
                editText.setSelection(accepted.length());
                // Keeps this change from being measured again; afterTextChanged sets the flag back
                // to true at the end of the change.
                checkTextWidth = false;
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Turns width checking back on for the next edit.
        checkTextWidth = true;
    }

    public void closeTextEditor() {
        editText.clearFocus();
        imageView.requestFocus();
        hideKeyboard();
    }

    public void clearImage() {
        imageView.setImageDrawable(null);
        currentBitmap = null;
        // Force recollection to gc removed image.
        System.gc();
    }

    public void toggleTextEditor() {
        // There are four cases. A hidden editor opens with the keyboard. An empty editor hides. A
        // focused editor with text is committed, and the text is logged if it changed. An
        // unfocused editor with text gets focus back.
        if (editText.getVisibility() == View.INVISIBLE) {
            // Toggle editor open.
            editText.setVisibility(View.VISIBLE);
            editText.requestFocus();
            showKeyboard();
        } else {
            // Toggle editor closed.
            if (editText.getText().toString().equalsIgnoreCase("")) {
                // No text entered.  Hide the editor.
                editText.setVisibility(View.INVISIBLE);
                hideKeyboard();
            } else if (editText.hasFocus()) {
                editText.clearFocus();
                imageView.requestFocus();
                hideKeyboard();
                // The comparison ignores case, so changing only the case of the caption is not
                // logged again.
                if (!editText.getText().toString().equalsIgnoreCase(lastSentText)) {
                    MainActivity activity = (MainActivity) getActivity();
                    activity.logEvent("add_text", editText.getText().toString(), Log.INFO);
                    lastSentText = editText.getText().toString();
                }
            }
            else {
                editText.requestFocus();
                showKeyboard();
            }
        }
    }

    public void shareImage() {
        if (currentBitmap != null) {
            // Must run before renderTextBitmap, because composeBitmap calls clearImage, which sets
            // currentBitmap to null. After a share, this method does nothing until setImage
            // supplies a new image.
            saveThumbnailAsync();
            Bitmap renderedBitmap = renderTextBitmap();
            Uri uri = saveToUri(context, renderedBitmap);
            ShareToMessengerParams shareToMessengerParams =
                    ShareToMessengerParams.newBuilder(uri, "image/png")
                            .setMetaData("{ \"image\" : \"trees\" }")
                            .build();
            // In Reply mode the Messenger reply flow is finished; otherwise a new share starts
            // with request code 1.
            if (((MainActivity) getActivity()).mode == SendMode.Reply)
                MessengerUtils.finishShareToMessenger(mainActivity, shareToMessengerParams);
            else
                MessengerUtils.shareToMessenger(mainActivity, 1, shareToMessengerParams);
        }
    }

    public Uri saveToUri(Context context, Bitmap bitmap) {
        // Each share writes to the same name, and FileOutputStream truncates the file before
        // writing.
        File file = AppUtils.getOutputFile(AppUtils.MEDIA_TYPE_IMAGE, this.context, "tempFile");
        try {
            FileOutputStream outStream = new FileOutputStream(file);
            try {
                byte[] bytes = AppUtils.toPngBytes(bitmap);
                outStream.write(bytes);
            } finally {
                outStream.close();
            }
        } catch (Exception e) {
            // A failed write is only printed, and the Uri of the file is still returned.
            e.printStackTrace();
        }
        return Uri.fromFile(file);
    }

    public boolean isEditing() {
        return editText.hasFocus();
    }

    public void toggleWatermark() {
        if (mainActivity.watermarkOn)
            mainActivity.watermarkOn = false;
        else
            mainActivity.watermarkOn = true;
        updateWatermarkAlpha();
    }

    private void updateWatermarkAlpha() {
        // Full opacity (255) when the watermark is on, and half (128) when it is off.
        if (mainActivity.watermarkOn)
            watermarkButton.getBackground().setAlpha(255);
        else
            watermarkButton.getBackground().setAlpha(128);
    }

    public void enableImageTouch() {
        imageView.setOnTouchListener(imageTouchListener);
    }

    public void disableImageTouch() {
        imageView.setOnTouchListener(null);
    }

    private Bitmap composeBitmap(String text, int textTopMargin,
                                 int barTopMargin, int textSize,
                                 int barHeight, boolean checkWatermark) {
        int xMargin = 0;
        int yMargin = bottomMargin;

        // A bitmap can have no config; ARGB_8888 is then used so that the copy can be made.
        Bitmap.Config bitmapConfig = currentBitmap.getConfig();
        // set default bitmap config if none
        if (bitmapConfig == null)
            bitmapConfig = Bitmap.Config.ARGB_8888;
        // copy to a mutable bitmap to draw on
        Bitmap fullImage = currentBitmap.copy(bitmapConfig, true);
        // Force recollection to gc removed image.
        clearImage();

        DisplayMetrics metrics = new DisplayMetrics();
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Canvas canvas = new Canvas(fullImage);
        if (text != null && !text.isEmpty()) {
            //new antialised Paint
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(getResources().getColor(R.color.white));
            // text size in pixels
            paint.setTextSize(textSize);

            Rect textBounds = new Rect();
            paint.getTextBounds(text, 0, text.length(), textBounds);

            // draw a background first
            Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            backgroundPaint.setColor(getResources().getColor(R.color.blackWithOpacity));

            // Setup text location and height of background.
            int barVertMargin = (barHeight - textBounds.height()) / 2;

            // Draw filled background for text.
            canvas.drawRect(0,    // Across from left.
                    barTopMargin,
                    fullImage.getWidth(), // To right
                    barTopMargin + textBounds.height() + barVertMargin * 2,
                    backgroundPaint);
            // The text is centred horizontally. Its baseline is placed at the bottom of the text
            // area, moved up by 2 px.
            canvas.drawText(text,
                    xMargin + (fullImage.getWidth() - textBounds.width()) / 2,
                    barTopMargin + textBounds.height() + barVertMargin - 2,
                    paint);

        }
        if (checkWatermark) {
            // draw photo watermark
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inScaled = false;
            Bitmap watermark = BitmapFactory.decodeResource(context.getResources(), R.drawable.watermark, opt);

            // Scaled to the current size of the on-screen button, so the drawn watermark matches
            // the preview. It is drawn at the bottom-right, bottomMargin above the bottom edge.
            watermark.setDensity(fullImage.getDensity());
            watermark = Bitmap.createScaledBitmap(watermark, watermarkButton.getWidth(),
                    watermarkButton.getHeight(), true);
            canvas.drawBitmap(watermark, fullImage.getWidth() - watermark.getWidth() - xMargin,
                    fullImage.getHeight() - watermark.getHeight() - yMargin, null);
        }

        return fullImage;
    }

    public int dpToPx(int dp) {
        // Uses the horizontal dpi over the 160 baseline; at 320 xdpi, 40 dp gives 80 px.
        float scaleInDpi = context.getResources().getDisplayMetrics().xdpi;
        float px = scaleInDpi / 160 * dp;
        return Math.round(px);
    }

    private void saveThumbnailAsync() {
        // A 100x100 centre crop of the current photo, taken before currentBitmap is cleared.
        Bitmap scaledBitmap = scaleCrop(currentBitmap, 100, 100);
        String filename = context.getResources().getString(R.string.thumbnail_image_name);
        File file = AppUtils.getOutputFile(AppUtils.MEDIA_TYPE_IMAGE, context, filename);

        // The PNG is written on a plain background thread by SaveImageTask, so sharing does not
        // wait for it.
        new Thread(new SaveImageTask(this, file, scaledBitmap)).start();
    }

    final SortedMap<String, String> getShareParams() {
        String enableWatermark;
        if (mainActivity.watermarkOn)
            enableWatermark = "1";
        else
            enableWatermark = "0";

        String source = mainActivity.getModeName();
        // A TreeMap keeps the keys sorted: flow, photo_reply, text.
        SortedMap<String, String> params = new TreeMap<String, String>();
        params.put("text", editText.getText().toString());
        params.put("flow", source);
        // "1" when the watermark is on, "0" when it is off.
        params.put("photo_reply", enableWatermark);
        return params;
    }
}
