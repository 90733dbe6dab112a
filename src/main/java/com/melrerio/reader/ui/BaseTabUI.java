/*
 * Asks for a second back press before closing. A press more than 2000 ms after the last recorded
 * one shows a toast and records the time, while a sooner press finishes the activity.
 */
package com.melrerio.reader.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

public class BaseTabUI extends BaseUI {
	
	private final static int EXIT_THRESHOLD = 2000;
	private Toast exitToast;
	private long lastExitTime;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		exitToast = Toast.makeText(this, "再点击一下退出", EXIT_THRESHOLD);
	}

	public void onStop() {
		super.onStop();
		exitToast.cancel();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rs = false;
		long now = System.currentTimeMillis();
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// lastExitTime starts at 0, so the first press always shows the toast. Presses at 0
			// and 1500 ms close the screen; presses at 0 and 2500 ms show the toast again.
			if (now - lastExitTime > EXIT_THRESHOLD) {
				exitToast.show();
				lastExitTime = now;
			} else {
				finish();
			}
			rs = true;
		}
		// Only the back key is consumed; other keys return false.
		return rs;
	}
}
