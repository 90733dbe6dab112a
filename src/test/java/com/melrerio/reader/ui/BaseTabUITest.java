/*
 * Exercises the double-back exit rule of the tab screens on TabMoreUI. A first back press shows a
 * hint toast and keeps the screen open. Only a second press within two seconds of the previous one
 * finishes it.
 */
package com.melrerio.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;

import com.melrerio.reader.ReaderTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class BaseTabUITest extends ReaderTestCase {
	private static void back(Activity a) {
		// Only the key-down event is sent, and the screen reacts to it.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backOnceShowsTheHintAndTwiceWithinTwoSecondsFinishes() throws Exception {
		TabMoreUI tab = Robolectric.buildActivity(TabMoreUI.class).setup().get();
		back(tab);
		assertEquals("再点击一下退出", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ShadowToast.shownToastCount());
		assertFalse(tab.isFinishing());

		// BaseTabUI reads System.currentTimeMillis(), the real clock here (Robolectric does not move it).
		Thread.sleep(2100);
		// More than two seconds have passed, so this press counts as a first one again: a second
		// toast appears and the screen does not finish.
		back(tab);
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(tab.isFinishing());
		back(tab);
		assertTrue(tab.isFinishing());
	}
}
