/*
 * Robolectric check that the forum tab loads the board index from the server, lists the boards and
 * opens the chosen board's topic list with its name and link.
 */
package com.melrerio.reader.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.melrerio.reader.R;
import com.melrerio.reader.ReaderTestCase;
import com.melrerio.reader.util.Config;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TabForumUITest extends ReaderTestCase {
	@Test
	public void listsBoardsFromTheIndexAndOpensOne() {
		// Cleared first, so the check below proves that loading the index sets the thread URL, not
		// an earlier test.
		Config.GET_POST_URL = null;
		TabForumUI forum = Robolectric.buildActivity(TabForumUI.class).setup().get();
		ListView list = forum.findViewById(R.id.forum_list);
		waitUntil(() -> list.getCount() == 3);

		assertEquals("http://www.reader-app.example/apps/mobile/thread.php?tid=", Config.GET_POST_URL);
		assertEquals("托福 iBT", text(row(list, 1), R.id.item_text));
		clickRow(list, 1);
		Intent open = started(forum, ForumTopicsUI.class);
		assertEquals("托福 iBT", open.getStringExtra("text"));
		// The link is the index's topics URL followed by "?fid=" and the board's id.
		assertEquals("http://www.reader-app.example/apps/mobile/topics.php?fid=12", open.getStringExtra("link"));
	}
}
