/*
 * A surface view that shows the live camera feed and configures the camera to match it. The
 * constructor caches the supported preview sizes, registers for surface events and sets the JPEG
 * rotation. onMeasure then picks a 4:3 preview size and sizes the view to its aspect.
 * surfaceChanged stops the preview and calls restartPreview, which applies that size, a 4:3
 * capture size and the orientation, then flags MainActivity.previewReady and starts the preview
 * again. restartPreview therefore relies on onMeasure having set previewSize first, and the
 * activity, not this view, releases the camera.
 */
package com.symerex.android.instachat;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Set by onMeasure; restartPreview reads it to size the preview and to cap the capture size.
     */
    public Size previewSize;
    private SurfaceHolder holder;
    private Camera camera;
    private List<Size> supportedPreviewSizes;
    private MainActivity activity;
    private Context context;

    public CameraPreview(MainActivity activity, Context context, Camera camera) {
        super(context);
        this.context  = context;
        this.activity = activity;
        this.camera   = camera;
        supportedPreviewSizes = this.camera.getParameters().getSupportedPreviewSizes();
        holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        configureDisplayOrientation();
    }

    /**
     * Sets the rotation written into captured JPEGs, not the on-screen orientation. A back camera
     * with its sensor at 90° and the screen at 0° gives (90 - 0 + 360) % 360 = 90. With the screen
     * at 270° it gives (90 - 270 + 360) % 360 = 180; the added 360 keeps the result non-negative.
     * A front camera adds the two angles instead: 270 + 90 gives 0.
     */
    private void configureDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(activity.cameraId, info);
        int screenRotation = activity.getWindowManager().getDefaultDisplay().getRotation();

        int degrees = 0;
        // Rotation values outside the four constants leave degrees at 0.
        switch (screenRotation) {
            case Surface.ROTATION_0:   degrees = 0;     break;
            case Surface.ROTATION_90:  degrees = 90;    break;
            case Surface.ROTATION_180: degrees = 180;   break;
            case Surface.ROTATION_270: degrees = 270;   break;
        }

        int displayOrientation;

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // compensate the mirror
            displayOrientation = (info.orientation + degrees) % 360;
        } else {
            // back-facing
            displayOrientation = (info.orientation - degrees + 360) % 360;
        }

        Camera.Parameters parameters = camera.getParameters();
        parameters.setRotation(displayOrientation);
        camera.setParameters(parameters);
    }


    /**
     * Adopts the given camera, then reconfigures it while the preview is stopped. It applies the
     * JPEG rotation, the preview size from onMeasure, a capture size when one qualifies, a fixed
     * 90° portrait display orientation and the surface. previewReady is set just before
     * startPreview. Any exception ends the method silently.
     */
    public void restartPreview(Camera pCamera) {
        this.camera = pCamera;
        try {
            configureDisplayOrientation();
            Parameters params = camera.getParameters();
            params.setPreviewSize(previewSize.width, previewSize.height);
            Size captureSize = chooseCaptureSize(params.getSupportedPictureSizes(), previewSize.width, previewSize.height);
            // When no 4:3 picture size falls under the width cap, the camera keeps its current
            // picture size.
            if (captureSize != null)
                params.setPictureSize(captureSize.width, captureSize.height);
            camera.setParameters(params);
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            activity.previewReady = true;
            camera.startPreview();
        } catch (Exception exp) {
        }
    }

    /**
     * Frames start as soon as the surface exists. A failure to bind here is ignored;
     * surfaceChanged follows surface creation and reconfigures the preview.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // Take care of releasing the Camera preview in your activity.
        getHolder().removeCallback(this);
        camera.stopPreview();
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Without a surface there is nothing to render into.
        if (this.holder.getSurface() == null){
          return;
        }
        try {
            // The preview must be stopped before its size can change. Stopping a preview that is
            // not running may throw, and that is ignored.
            camera.stopPreview();
        } catch (Exception e) {
        }
        try {
            restartPreview(camera);
        } catch (Exception ex){
        }
    }

    /**
     * The measured width is kept, and the height comes from the preview aspect: long side over
     * short side, so the ratio is at least 1. A 640×480 preview gives 1.333, so a 1080-pixel width
     * measures 1440 tall. If the size list is null, the previous previewSize is reused.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        if (supportedPreviewSizes != null) {
            previewSize = chooseOptimalSize(supportedPreviewSizes, width, height);
        }
        float ratio;
        if(previewSize.height >= previewSize.width){
            ratio = (float) previewSize.height / (float) previewSize.width ;
        }else{
            ratio = (float) previewSize.width / (float) previewSize.height ;
        }
        setMeasuredDimension(width, (int) (width * ratio));
    }

    /**
     * Only exact 4:3 sizes qualify (height/width == 0.75, e.g. 640×480 or 1280×960). A later size
     * replaces the pick unless the pick is larger in both sides, so the largest wins. If no size is
     * 4:3, the first size is used.
     */
    private Size chooseOptimalSize(List<Size> sizes, int w, int h) {
        Size optimalSize = null;
        if (sizes == null) return null;
        for (Size size : sizes) {
            double ratio = (double) size.height / size.width;
            if (ratio != 0.75) {
                continue;
            }
            if (optimalSize != null) {
                if (!(optimalSize.width > size.width && optimalSize.height > size.height)) {
                    optimalSize = size;
                }
            } else {
                optimalSize = size;
            }
        }
        // This fallback gives a camera without 4:3 sizes a preview size anyway; an empty list
        // still returns null.
        if (optimalSize == null && !sizes.isEmpty()) {
            optimalSize = sizes.get(0);
        }
        return optimalSize;
    }

    /**
     * Uses the same 4:3, largest-wins rule as chooseOptimalSize, but only widths below three times
     * the preview width w qualify, and there is no fallback: null when nothing qualifies. With a
     * 640-wide preview the cap is 1920, so 2048×1536 is skipped and 1600×1200 can win.
     */
    private Size chooseCaptureSize(List<Size> sizes, int w, int h) {
        Size optimalSize = null;
        if (sizes == null) return null;
        for (Size size : sizes) {
            double ratio = (double) size.height / size.width;
            if (ratio != 0.75) {
                continue;
            }
            if (!(size.width < w * 3)){
                continue;
            }
            if (optimalSize != null) {
                if (!(optimalSize.width > size.width && optimalSize.height > size.height)) {
                    optimalSize = size;
                }
            } else {
                optimalSize = size;
            }
        }
        return optimalSize;
    }
    
    /**
     * True only when FLASH_MODE_ON is listed. A camera without flash reports a null list, which
     * gives false.
     */
    public boolean supportsFlash() {
    	Camera.Parameters params = camera.getParameters();
    	List<String> flashModes = params.getSupportedFlashModes();
    	if (flashModes != null) {
    		for (String flashMode : flashModes) {
    			if (Camera.Parameters.FLASH_MODE_ON.equals(flashMode)) {
    				return true;
    			}
        	}
    	}
    	return false;
    }
}
