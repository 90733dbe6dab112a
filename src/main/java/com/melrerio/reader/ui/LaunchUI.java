/*
 * Opens MainTabUI with FLAG_ACTIVITY_CLEAR_TOP and finishes at once, so this entry screen is not
 * kept on the back stack.
 */
package com.melrerio.reader.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LaunchUI extends Activity{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		// do nothing, just launch
		startMainTab();
	}
	
	private void startMainTab() {
		Intent mainTabIntent=new Intent(this, MainTabUI.class);
		mainTabIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mainTabIntent);
		finish();
	}
}
