/*
 * Checks the about screen: its button must start an ACTION_VIEW intent for the site address, and
 * the left title button must finish the activity.
 */
package com.melrerio.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.melrerio.reader.R;
import com.melrerio.reader.ReaderTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AboutUITest extends ReaderTestCase {
	@Test
	public void buttonOpensTheSiteAndBackCloses() {
		AboutUI about = Robolectric.buildActivity(AboutUI.class).setup().get();
		about.findViewById(R.id.button1).performClick();
		// Robolectric records started activities instead of launching them, so the intent from the
		// click is read back from the shadow.
		Intent view = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.acme.example", view.getDataString());

		clickTitleButton(about, R.id.title_btn_left);
		assertTrue(about.isFinishing());
	}
}
