/*
 * The camera screen: it captures a photo, shows it for confirmation, lets the user edit and send
 * it, and logs each step. onCreate reads the launch intent into mode, opens the front camera or
 * else the back one, and adds a CameraPreview, which reads cameraId and sets previewReady. onPause
 * releases the camera and onResume reopens it. viewState selects one of three states: switching to
 * capture or edit gives the left, right and capture buttons new listeners and icons, while tick
 * and cross serve the confirm step. The dialog button callbacks tell checkInManager to show its
 * next message.
 */
package com.symerex.android.instachat;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.sydavia.android.lib.logging.EventLogger;
import com.sydavia.android.lib.servercommunication.ApiClient;

import java.io.File;

public class MainActivity extends ActionBarActivity implements DialogActionListener, Callback {
	Camera camera;
	MainViewState viewState;
	PhotoCaptureCallback pictureCallback;
	CameraPreview preview;
	String messengerPackage;
	ImageButton leftButton;
	ImageButton rightButton;
	ImageButton captureButton;
	ImageButton tickButton;
	ImageButton crossButton;
	ImageView instructionView;
	ImageButton watermarkButton;
	ApiClient serverClient;
	/**
	 * Launch context used for logging. It stays null when an app-link pick launch sets neither the
	 * compose flag nor the reply flag.
	 */
	SendMode mode;
	/**
	 * getModeName reports this value instead of mode while mode is Cancel.
	 */
	SendMode previousMode;
	CheckInManager checkInManager;
	public boolean watermarkOn;
	/**
	 * Set true by CameraPreview.restartPreview; until then the capture button refuses to shoot.
	 */
	public boolean previewReady = false;
	EditImageFragment editFragment;
	EventLogger eventLogger;
	Tracker tracker;
	/**
	 * Facing constant of the open camera. CameraPreview reads it to compute rotation, and the flip
	 * button toggles it.
	 */
	int cameraId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initServerClient();
		watermarkOn = true;
		instructionView = (ImageView) findViewById(R.id.instruction);
		FragmentManager mgr = getSupportFragmentManager();
		editFragment = (EditImageFragment)mgr.findFragmentById(R.id.image_review_fragment);
		editFragment.setMainActivity(this);
		FacebookSdk.sdkInitialize(getApplicationContext());
		Intent intent = getIntent();
		// An app-link pick launch chooses compose or reply from the nested extras and hides the
		// instruction overlay. If both flags are set, reply wins because it is checked second.
		if (intent != null && Intent.ACTION_PICK.equals(intent.getAction())){
		    Bundle appLinkData =intent.getBundleExtra("al_applink_data");
		    if (appLinkData !=null){
		        Bundle nestedExtras =appLinkData.getBundle("extras");
		        boolean isCompose = nestedExtras.getBoolean("com.facebook.orca.extra.IS_COMPOSE", false);
		        boolean isReply = nestedExtras.getBoolean("com.facebook.orca.extra.IS_REPLY",false);
		        if (isCompose) {
		        	mode = SendMode.Compose;
		        	instructionView.setVisibility(View.INVISIBLE);
		        }
		        if (isReply) {
		        	mode = SendMode.Reply;
		        	instructionView.setVisibility(View.INVISIBLE);
		        }
		    }
		} else if (intent != null && intent.hasExtra("ARG_FROM_NOTIFICATION")) {
			// A launch from the reminder notification is marked Reminder; any other launch is a
			// plain Send.
			mode = SendMode.Reminder;
			instructionView.setVisibility(View.VISIBLE);
		} else {
			mode = SendMode.Send;
			instructionView.setVisibility(View.VISIBLE);
		}
		checkInManager = new CheckInManager(serverClient, this, this);
		new LoadMessagesTask(this, this).execute();
		// The front camera is tried first. openCamera releases any camera already held before each
		// attempt.
		if (hasCamera(this)) {
			cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
			boolean cameraOpen = openCamera(cameraId);
			if (!cameraOpen) {
				cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
				cameraOpen = openCamera(cameraId);
			}
			if (cameraOpen) {
				preview = new CameraPreview(this, this, camera);
				viewState = MainViewState.MainViewCaptureState;
				FrameLayout capturePreview = (FrameLayout) findViewById(R.id.camera_preview);
				RelativeLayout previewLayout = (RelativeLayout) findViewById(R.id.preview);
				// Both containers get the screen width as their height, giving a square preview
				// area.
				previewLayout.getLayoutParams().height = getScreenWidth();
				capturePreview.getLayoutParams().height = getScreenWidth();
				capturePreview.addView(preview);
				pictureCallback = new PhotoCaptureCallback(this,this);
				// initButtons must run before updateForState, because showCaptureState sets
				// listeners and icons on those buttons.
				initButtons();
				updateForState();
				updateFlashButton();
			} else {
				Toast.makeText(this, "Failed to open Camera", Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, "This app requires a camera", Toast.LENGTH_LONG).show();
		}
		// Logged even when no camera opened, with the mode name as info.
		logEvent("start_flow", getModeName(), Log.VERBOSE);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Rescheduling on every resume pushes the reminder back to seven days from now.
		AppUtils.scheduleReminder(this);
		// Deletes any image left at the "tempFile" path.
		File file = AppUtils.getOutputFile(AppUtils.MEDIA_TYPE_IMAGE, this, "tempFile");
		if (file.exists()) {
			file.delete();
		}
		// onPause releases the camera, so resume reopens the front camera, else the back one, with
		// a fresh preview and goes back to capture state. Any other failure here is swallowed and
		// leaves the screen without a preview.
		try {
			FrameLayout capturePreview = (FrameLayout) findViewById(R.id.camera_preview);
			cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
			try {
				camera = Camera.open(cameraId);
			} catch (RuntimeException e) {
				cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
				camera = Camera.open(cameraId);
			}
			preview = new CameraPreview(MainActivity.this, MainActivity.this, camera);
		    capturePreview.addView(preview);
			camera.startPreview();
			setCaptureState();
		} catch (Exception e) {
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		try {
			// A pending save is cancelled before the camera is released.
			if (pictureCallback != null) {
				if (pictureCallback.saveTask != null) {
					pictureCallback.saveTask.cancel(true);
				}
			}						
			FrameLayout capturePreview = (FrameLayout) findViewById(R.id.camera_preview);
			capturePreview.removeView(preview);
			if (camera != null) {
				camera.stopPreview();
				// The preview callback is cleared before release. camera is then nulled, so
				// releaseCamera and openCamera find nothing to free.
				camera.setPreviewCallback(null);
				camera.release();
				camera = null;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with onStop, so analytics and app events track the visible session.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		AppEventsLogger.activateApp(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		AppEventsLogger.deactivateApp(this);
	}
	
	@Override
	public void onBackPressed() {
		// In confirm or edit state, back acts as retake and returns to capture instead of leaving
		// the screen.
		if (viewState == MainViewState.MainViewConfirmState || viewState == MainViewState.MainViewEditState) {
			logEvent("retake_picture", "", Log.WARN);
			showCaptureState();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	/**
	 * Reports installed unless the package lookup throws NameNotFoundException. It also stores the
	 * package name from resources in messengerPackage.
	 */
	public boolean isMessengerInstalled() {
		boolean installed = true;
		messengerPackage = getString(R.string.facebook_messenger_package_name);
		PackageManager pm = this.getPackageManager();
		try {
			pm.getPackageInfo(messengerPackage, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
		    installed = false;
		}
		return installed;
	}
	
	private boolean hasCamera(Context context) {
	    return context.getPackageManager().hasSystemFeature(
	        PackageManager.FEATURE_CAMERA);
	}
	
	/**
	 * True only if Camera.open succeeded. On failure camera can be left null, because the old
	 * camera was already released.
	 */
	boolean openCamera(int type) {
	    boolean result = false;
	    try {
	        releaseCamera();
	        camera = Camera.open(type);
	        result = true;
	    } catch (Exception e) {
	    }
	    return result;
	}

	private void releaseCamera() {
	    if (camera != null) {
	        camera.stopPreview();
	        camera.release();
	        camera = null;
	    }
	}
	
	/**
	 * The left button is shown only when flash ON is supported. The same button serves as retake
	 * in edit state, where showEditState makes it visible again.
	 */
	final void updateFlashButton() {
		ImageButton flashButton = (ImageButton) findViewById(R.id.button_left);
		if ( preview.supportsFlash() ) {
			flashButton.setVisibility(View.VISIBLE);
		} else {
			flashButton.setVisibility(View.INVISIBLE);
		}
	}

	private void initButtons() {
		leftButton = (ImageButton) findViewById(R.id.button_left);
		rightButton = (ImageButton) findViewById(R.id.button_right);
		captureButton = (ImageButton) findViewById(R.id.button_capture);
		tickButton = (ImageButton) findViewById(R.id.button_tick);
		tickButton.setOnClickListener(confirmClickListener );
		crossButton = (ImageButton) findViewById(R.id.button_cross);
		crossButton.setOnClickListener(cancelClickListener);
		watermarkButton = (ImageButton) findViewById(R.id.button_watermark);
		watermarkButton.setOnClickListener(watermarkClickListener);
	}
	
	public void updateForState() {
		if (viewState == MainViewState.MainViewCaptureState) {
			showCaptureState();
		} else if (viewState == MainViewState.MainViewConfirmState) {
			showConfirmState();
		} else if (viewState == MainViewState.MainViewEditState) {
			showEditState();
		}
	}
	
	/**
	 * Enters capture state: clears the reviewed image and any open text editor, then wires the
	 * shared buttons to flash, flip and capture.
	 */
	public void showCaptureState() {
		viewState = MainViewState.MainViewCaptureState;
		editFragment.imageReviewLayout.setVisibility(View.INVISIBLE);
		editFragment.clearImage();
		editFragment.closeTextEditor();
		clearButtonListeners();
		updateFlashIcon();
		leftButton.setOnClickListener(flashClickListener);
		rightButton.setBackgroundResource(R.drawable.camera_flip);
		rightButton.setOnClickListener(flipClickListener);
		captureButton.setBackgroundResource(R.drawable.capture_button_toogle_states);
		captureButton.setOnClickListener(captureClickListener);
		
		leftButton.setVisibility(View.VISIBLE);
		rightButton.setVisibility(View.VISIBLE);
		captureButton.setVisibility(View.VISIBLE);
		tickButton.setVisibility(View.INVISIBLE);
		crossButton.setVisibility(View.INVISIBLE);
		watermarkButton.setVisibility(View.INVISIBLE);
		// Runs after the left button was made visible above, so on a camera without flash the
		// button is hidden again.
		updateFlashButton();
	}
	
	/**
	 * Changes only visibility and the review fragment, not viewState or the listeners;
	 * setConfirmState records the state first.
	 */
	public void showConfirmState() {
		tickButton.setVisibility(View.VISIBLE);
		crossButton.setVisibility(View.VISIBLE);
		editFragment.imageReviewLayout.setVisibility(View.VISIBLE);
		leftButton.setVisibility(View.INVISIBLE);
		rightButton.setVisibility(View.INVISIBLE);
		captureButton.setVisibility(View.INVISIBLE);
		watermarkButton.setVisibility(View.INVISIBLE);
		editFragment.disableImageTouch();
		editFragment.resetEditText();
	}
	
	/**
	 * Rewires the shared buttons to retake, text and send, and shows the watermark button, which
	 * is visible in this state alone.
	 */
	private void showEditState() {
		editFragment.imageReviewLayout.setVisibility(View.VISIBLE);
		clearButtonListeners();
		leftButton.setBackgroundResource(R.drawable.retake_btn);
		leftButton.setOnClickListener(retakeClickListener);
		rightButton.setBackgroundResource(R.drawable.text_btn);
		rightButton.setOnClickListener(textClickListener);
		captureButton.setBackgroundResource(R.drawable.send_button_states);
		captureButton.setOnClickListener(sendClickListener);
		if (leftButton.getVisibility() == View.INVISIBLE) {
			leftButton.setVisibility(View.VISIBLE);
		}
		editFragment.enableImageTouch();
		updateTextButton();
		leftButton.setVisibility(View.VISIBLE);
		rightButton.setVisibility(View.VISIBLE);
		captureButton.setVisibility(View.VISIBLE);
		tickButton.setVisibility(View.INVISIBLE);
		crossButton.setVisibility(View.INVISIBLE);
		watermarkButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Used before each rewiring of the three shared buttons, so no stale action survives a state
	 * change.
	 */
	private void clearButtonListeners() {
		leftButton.setOnClickListener(null);
		rightButton.setOnClickListener(null);
		captureButton.setOnClickListener(null);
	}

	/**
	 * Maps the current flash mode to the left button's icon. A null camera, a null mode or any
	 * other mode, such as torch, leaves the icon unchanged.
	 */
	final void updateFlashIcon() {
		if (camera != null) {
			Camera.Parameters currentParams = camera.getParameters();
			if (currentParams != null) {
				if (currentParams.getFlashMode() != null) {
					if (currentParams.getFlashMode().equals(Camera.Parameters.FLASH_MODE_ON)) {
						leftButton.setBackgroundResource(R.drawable.flash_on);
					}
					if (currentParams.getFlashMode().equals(Camera.Parameters.FLASH_MODE_AUTO)) {
						leftButton.setBackgroundResource(R.drawable.flash_auto);
					}
					if (currentParams.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) {
						leftButton.setBackgroundResource(R.drawable.flash_off);
					}
				}
	    	}
		}
	}
	
	/**
	 * Each setter records viewState first, then updateForState renders it.
	 */
	public void setCaptureState() {
		viewState = MainViewState.MainViewCaptureState;
		updateForState();
	}
	
	public void setConfirmState() {
		viewState = MainViewState.MainViewConfirmState;
		updateForState();
	}
	
	public void setEditState() {
		viewState = MainViewState.MainViewEditState;
		updateForState();
	}
	
	/**
	 * Shows the red text icon while the text editor is open and the plain one otherwise.
	 */
	public void updateTextButton() {
		if (editFragment.isEditing()) {
			rightButton.setBackgroundResource(R.drawable.text_btn_red);
		} else {
			rightButton.setBackgroundResource(R.drawable.text_btn);
		}
	}
	
	/**
	 * Flash ON is switched off before the shot. A camera with no flash modes has a null flash
	 * mode, which is not ON, so it captures too.
	 */
	OnClickListener captureClickListener = new OnClickListener() {
		public void onClick(View v) {
			// get an image from the camera
			try {
				Camera.Parameters params = camera.getParameters();
				if (Camera.Parameters.FLASH_MODE_ON.equals(params.getFlashMode())) {
					params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					camera.setParameters(params);
				}
				// previewReady is set by CameraPreview.restartPreview; before that, a tap only
				// shows a toast.
				if (previewReady) {
					camera.takePicture(null, null, pictureCallback);
					if (Camera.Parameters.FLASH_MODE_ON.equals(params.getFlashMode())) {
						params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
						camera.setParameters(params);
					}
					// The buttons switch at once; pictureCallback receives the picture later.
					showConfirmState();
				} else {
					Toast.makeText(MainActivity.this, "Please wait while preview is loading.", Toast.LENGTH_SHORT).show();
				}
				
		    } catch (Exception e){
				e.printStackTrace();
		    }
		}
	};
	
	/**
	 * A CameraPreview stays bound to the camera it was built with, so flipping releases the
	 * camera, opens the other facing one and builds a new preview. With one camera it does nothing.
	 */
	OnClickListener flipClickListener = new OnClickListener() {
		public void onClick(View v) {
			if (Camera.getNumberOfCameras() < 2) {
				return;
			}
			if (preview != null) {
				FrameLayout capturePreview = (FrameLayout) findViewById(R.id.camera_preview);
				capturePreview.removeView(preview);
				camera.stopPreview();
				camera.setPreviewCallback(null);
				camera.release();
				camera = null;
			}
			// cameraId is updated before the new CameraPreview is built, because its constructor
			// reads it to set the JPEG rotation.
			if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
				camera = Camera.open(cameraId);
				preview = new CameraPreview(MainActivity.this, MainActivity.this, camera);
				FrameLayout capturePreview = (FrameLayout) findViewById(R.id.camera_preview);
				capturePreview.addView(preview);
			} else {
				cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
				camera = Camera.open(cameraId);
				preview = new CameraPreview(MainActivity.this, MainActivity.this, camera);
				FrameLayout capturePreview = (FrameLayout) findViewById(R.id.camera_preview);
				capturePreview.addView(preview);
			}
			updateFlashIcon();
			updateFlashButton();
		}
	};
	
	/**
	 * Cycles ON → OFF → AUTO → ON, saving each mode to the camera and updating the icon. Any other
	 * mode, such as torch, is left as it is.
	 */
	OnClickListener flashClickListener = new OnClickListener() {
		public void onClick(View v) {
			Camera.Parameters params = camera.getParameters();
			if (params.getFlashMode().equals(Camera.Parameters.FLASH_MODE_ON)) {
				params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				camera.setParameters(params);
				leftButton.setBackgroundResource(R.drawable.flash_off);
			} else if (params.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) {
				params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
				camera.setParameters(params);
				leftButton.setBackgroundResource(R.drawable.flash_auto);
			} else if (params.getFlashMode().equals(Camera.Parameters.FLASH_MODE_AUTO)) {
				params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
				camera.setParameters(params);
				leftButton.setBackgroundResource(R.drawable.flash_on);
			}
		}
	};

	/**
	 * Same as pressing back in edit state: logs a retake and returns to capture.
	 */
	OnClickListener retakeClickListener = new OnClickListener() {
		public void onClick(View v) {
			logEvent("retake_picture", "", Log.WARN);
			showCaptureState();
		}
	};
	
	/**
	 * Opens or closes the text editor, then sets the icon from the resulting editing state.
	 */
	OnClickListener textClickListener = new OnClickListener() {
		public void onClick(View v) {
			editFragment.toggleTextEditor();
			updateTextButton();
		}
	};
	
	/**
	 * The send flow starts before the screen is reset to capture, which clears the photo.
	 */
	OnClickListener sendClickListener = new OnClickListener() {
		public void onClick(View view) {
			logEvent("send_picture", "", Log.WARN);
			//Start the user flow.
			checkInManager.initSendFlow();
			showCaptureState();
		}
	};
	
	/**
	 * Tick in confirm state moves on to edit.
	 */
	OnClickListener confirmClickListener = new OnClickListener() {
		public void onClick(View v) {
			setEditState();
		}
	};
	
	/**
	 * Cross in confirm state returns to capture without the retake log entry.
	 */
	OnClickListener cancelClickListener = new OnClickListener() {
		public void onClick(View v) {
			showCaptureState();
		}
	};
	
	/**
	 * Opens a fixed web address in a browser through an ACTION_VIEW intent.
	 */
	OnClickListener watermarkClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String link = "http://promo.example/coffee";
			if (link != null && !link.equals("")) {
		    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		    	startActivity(browserIntent);
			}
		}
	};
	
	/**
	 * Width in pixels of the default display, used as the height of the square preview.
	 */
	private int getScreenWidth() {
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		Point result = new Point();
		display.getSize(result);
		return result.x;
	}
	
	private void initServerClient() {
		serverClient = new ApiClient(this);
	}

	/**
	 * A null or empty event or info becomes "null" before sending. The three sinks sit in separate
	 * try blocks, so one failing does not stop the others. The event logger and the tracker are
	 * created on first use and then reused, while a new app-events logger is made on each call.
	 * level is sent as the analytics value, e.g. Log.WARN is 5 and Log.VERBOSE is 2.
	 */
	public void logEvent(String event, String info, int level) {
		if (event == null || "".equals(event)) {
			event = "null";
		}
		if (info == null || "".equals(info)) {
			info = "null";
		}
		try {
			if (eventLogger == null) {
				eventLogger = new EventLogger(this);
			}
			eventLogger.log(event, info, level);
		} catch (Exception e) {
		}
		try {
			//Log to google analytics.
			if (tracker == null) {
				tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.app_tracker);
			}
			tracker.send(new HitBuilders.EventBuilder()
		        .setCategory(event)
		        .setAction(info)
		        .setValue(level)
		        .build());
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			//Log to Facebook.
			AppEventsLogger logger = AppEventsLogger.newLogger(this);
			Bundle parameters = new Bundle();
			parameters.putString("logPriorityLevel", String.valueOf(level));
			parameters.putString("info", info);
			logger.logEvent(event, parameters);
		} catch (Exception e) {
		}
	}
	
	/**
	 * A cancel is reported under the mode it cancelled, which is read from previousMode.
	 */
	public String getModeName() {
		if (mode == SendMode.Cancel) {
			return AppUtils.modeToString(previousMode);
		} else {
			return AppUtils.modeToString(mode);
		}
	}

	/**
	 * Opens checkInManager's okUrl when it is non-empty, then advances to the next message; the
	 * negative button only advances.
	 */
	@Override
	public void onPositive() {
		if (checkInManager.okUrl != null && !checkInManager.okUrl.equals("")) {
	    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(checkInManager.okUrl));
	    	startActivity(browserIntent);
		}
		checkInManager.showNextMessage();
	}

	@Override
	public void onNegative() {
		checkInManager.showNextMessage();
	}
}
