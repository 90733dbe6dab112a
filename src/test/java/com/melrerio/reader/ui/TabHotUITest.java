/*
 * Robolectric checks of the hot tab. One test lists the hot threads and opens a thread with its
 * tid, title and author. The other accepts the update offer, which downloads and installs the app.
 */
package com.melrerio.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.melrerio.reader.R;
import com.melrerio.reader.ReaderTestCase;


import org.junit.Test;
import org.robolectric.Robolectric;

public class TabHotUITest extends ReaderTestCase {
	@Test
	public void listsHotPostsAndOpensOne() {
		TabHotUI hot = Robolectric.buildActivity(TabHotUI.class).setup().get();
		ListView list = hot.findViewById(R.id.list_hot_topics);
		// The list fills from a network answer, so the test polls until all four rows are there.
		waitUntil(() -> list.getCount() == 4);

		View first = row(list, 0);
		assertEquals("[置顶] 新手必读：版规与发帖指南", text(first, R.id.title));
		assertEquals("版主", text(first, R.id.text_author));
		// One reply: the server counts every post in the thread except the opening one.
		assertEquals("1", text(first, R.id.text_reply_count));

		clickRow(list, 1);
		Intent open = started(hot, ForumPostViewUI.class);
		assertEquals(2001, open.getIntExtra("tid", 0));
		assertEquals("语法 SC 求助：which 和 that 的区别", open.getStringExtra("title"));
		assertEquals("小满", open.getStringExtra("author"));
	}

	@Test
	public void newerVersionOffersTheUpdateAndInstallsIt() throws Exception {
		TabHotUI hot = Robolectric.buildActivity(TabHotUI.class).setup().get();
		AlertDialog update = dialog("检测到更新");
		update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// assertInstalls is given the file the server sends for /mdl/reader.apk. Only HTTPS
		// exchanges are added to tlsRequests, so the second check proves the download went over
		// HTTPS.
		assertInstalls(hot, "stubs/data/forum/mdl/reader.apk");
		assertTrue(server.tlsRequests.contains("www.reader-app.example/mdl/reader.apk"));
	}
}
