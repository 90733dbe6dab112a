package com.melrerio.reader.ui;

import android.app.Activity;

/**
 * Base of the app's screens. It sets no content, so a screen may still request window features
 * before its own setContentView.
 */
public class BaseUI extends Activity {
}
