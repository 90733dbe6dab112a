/*
 * Robolectric check of the More tab: its four rows appear in order, the first three each open
 * their own screen, and the last opens a share chooser instead.
 */
package com.melrerio.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.melrerio.reader.R;
import com.melrerio.reader.ReaderTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TabMoreUITest extends ReaderTestCase {
	@Test
	public void eachRowOpensItsScreenOrTheShareChooser() {
		TabMoreUI more = Robolectric.buildActivity(TabMoreUI.class).setup().get();
		ListView list = more.findViewById(R.id.more_list);
		String[] labels = { "尚友应用", "关于我们", "我的收藏", "应用分享" };
		assertEquals(labels.length, list.getCount());
		for (int i = 0; i < labels.length; i++)
			assertEquals(labels[i], text(row(list, i), R.id.item_text));

		clickRow(list, 0);
		next(more, SwuAppsUI.class);
		clickRow(list, 1);
		next(more, AboutUI.class);
		clickRow(list, 2);
		next(more, MyFavoriteUI.class);
		// The share row starts a chooser rather than a screen, so the test reads the chooser
		// intent itself. It then checks that the wrapped ACTION_SEND intent carries plain text
		// ending in the apk link.
		clickRow(list, 3);
		Intent chooser = shadowOf(more).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("分享尚友应用", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" http://www.reader-app.example/mdl/reader.apk"));
	}
}
