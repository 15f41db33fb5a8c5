/*
 * Static helpers for the photo flow: bitmap rotation, mirroring, decoding and PNG encoding, device
 * and mode names for logging, choosing a media file path in app storage, and arming a wake-up
 * reminder alarm. The helpers keep no state between calls. getOutputFile also creates its
 * directory and a marker file as side effects.
 */
package com.symerex.android.instachat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppUtils {
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;
	
	/**
	 * A new bitmap is built only when a rotation or a mirror is requested; otherwise the same
	 * instance is returned, so callers cannot count on getting a copy. The horizontal flip is
	 * post-applied after the rotation. Rotating a 640×480 bitmap by 90° yields a 480×640 one.
	 */
	public static Bitmap rotateAndMirror(Bitmap bitmap, float orientation,
			boolean mirror) {
		if (orientation != 0 || mirror) {
		    Matrix matrix = new Matrix();
		    if (orientation != 0) {
		    	matrix.postRotate(orientation);
		    }
		    if (mirror) {
		    	matrix.postScale(-1, 1);
		    }
		    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
		            bitmap.getHeight(), matrix, true);
		} else {
			return bitmap;
		}
	}
	
	/**
	 * Decodes at 32 bits per pixel. source must be non-null because its length is read, and bytes
	 * that do not form an image make BitmapFactory return null.
	 */
	public static Bitmap decodeBitmap(byte[] source) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opts.inPurgeable = true;
        return BitmapFactory.decodeByteArray(source, 0, source.length, opts);
    }
	
	/**
	 * PNG is lossless, so the quality value 100 has no effect; the whole encoded image is held in
	 * memory.
	 */
	public static byte[] toPngBytes(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }
	
	/**
	 * Uses the model when it already starts with the manufacturer, otherwise the manufacturer
	 * before the model. Example: "acme" with model "acme X1" gives "Acme X1"; with model "X1" it
	 * gives "Acme X1".
	 */
	public static String getDeviceName() {
		  String manufacturer = Build.MANUFACTURER;
		  String model = Build.MODEL;
		  if (model.startsWith(manufacturer)) {
		    return capitalize(model);
		  } else {
		    return capitalize(manufacturer) + " " + model;
		  } 
		}
		
		/**
		 * Only the first character is uppercased; the rest is left as is. Null or empty gives an
		 * empty string, and a leading digit stays unchanged, e.g. "x1" becomes "X1".
		 */
		private static String capitalize(String s) {
		  if (s == null || s.length() == 0) {
		    return "";
		  }
		  char first = s.charAt(0);
		  if (Character.isUpperCase(first)) {
		    return s;
		  } else {
		    return Character.toUpperCase(first) + s.substring(1);
		  } 
		}
	
	/**
	 * A null or unlisted mode maps to the literal text "null", the same placeholder logEvent uses
	 * for empty values.
	 */
	public static String modeToString(SendMode mode) {
		if (mode == SendMode.Send) {
			return "send";
		} else if (mode == SendMode.Reply) {
			return "reply";
		} else if (mode == SendMode.Compose) {
			return "compose";
		} else if (mode == SendMode.Cancel) {
			return "cancel";
		} else if (mode == SendMode.Reminder) {
			return "reminder";
		} else {
			return "null";
		}
	}
	
	public static File getOutputFile(int type, Context context, String key) {
		String directoryName;
		File filesDir;
		directoryName = context.getString(R.string.file_directory);
		// Create a media file name
		if (isExternalStorageMounted()) {
			File cachesDir = context.getExternalCacheDir();
			filesDir = context.getExternalFilesDir(null);
			if (cachesDir != null) {
				filesDir = new File(cachesDir, directoryName);
			} else {
				filesDir = new File(filesDir, directoryName);
			}
		} else {
			filesDir = new File(context.getFilesDir(), directoryName);
		}
		// Returns null only when the directory is missing and cannot be created; an existing
		// directory skips creation.
		if (!filesDir.exists() && !filesDir.mkdirs()) {
			return null;
		} else {
			// A marker file named by a string resource is created in the directory if absent. A
			// failure to create it is only printed, and a path is still returned.
			String fileName = context.getResources().getString(R.string.nomedia);
			File nomedia = new File(filesDir.getPath() + File.separator + fileName);
			if (!nomedia.exists()) {
				try {
					nomedia.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		File mediaFile = null;
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		// Image paths depend on key alone, so the same key gives the same path on each call; this
		// is how onResume finds the "tempFile" image again.
		if (type == MEDIA_TYPE_IMAGE) {
			mediaFile = new File(filesDir.getPath() + File.separator + key
					+ ".jpg");
		} else if (type == MEDIA_TYPE_VIDEO) {
			// Video names carry a timestamp to the second, so two videos started in the same
			// second share a path.
			mediaFile = new File(filesDir.getPath() + File.separator + "VID_"
					+ timeStamp + ".mp4");
		} else {
			// Any other type returns null, after the directory and marker have already been made.
			return null;
		}
		return mediaFile;
	}

	/**
	 * Counts only the fully mounted, writable state; read-only media gives false.
	 */
	public static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}
	
	/**
	 * Each call replaces the pending alarm, so the reminder fires only after seven days pass with
	 * no further call. onResume makes this call on every resume.
	 */
	public static void scheduleReminder(Context context) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// 7 × 24 × 60 × 60 × 1000 = 604,800,000, which still fits in an int, so the product does
		// not overflow before it is widened to long.
		long time = 7 * 24 * 60 * 60 * 1000; // 7 days in ms.
		// Cancelling before setting, together with FLAG_CANCEL_CURRENT on the same request code,
		// keeps a single pending reminder broadcast.
		alarm.cancel(pIntent);
		alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time, pIntent);
	}
}
