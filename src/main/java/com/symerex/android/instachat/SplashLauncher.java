/*
 * A runnable that, unless the splash is already finishing, removes its own pending delayed post,
 * opens MainActivity and finishes the splash, so a timer run and a touch run cannot both launch
 * it.
 */
package com.symerex.android.instachat;

import android.content.Intent;

class SplashLauncher implements Runnable {
	final SplashActivity splashActivity;

	SplashLauncher(SplashActivity splashActivity) {
		this.splashActivity = splashActivity;
	}

	@Override
	public void run() {
		if (!splashActivity.isFinishing()) {
			splashActivity.handler.removeCallbacks(this);
			splashActivity.startActivity(new Intent(splashActivity, MainActivity.class));
			splashActivity.finish();
		}
	}
}
