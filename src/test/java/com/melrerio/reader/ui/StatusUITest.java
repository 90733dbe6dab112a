/*
 * Opens a status from row 5 of the first page list and checks the StatusUI list. The status with
 * its retweet and picture comes first, followed by two comments. The test then reopens the same
 * status but only creates the activity. It waits for the picture and comments before starting and
 * showing the screen, so the picture must also lay out when its data arrived before the first
 * layout.
 */
package com.melrerio.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.melrerio.reader.R;
import com.melrerio.reader.ReaderTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StatusUITest extends ReaderTestCase {
	@Test
	public void showsTheStatusWithItsRetweetImageAndComments() throws Exception {
		WeiboPageUI page = openWeiboPage(0);
		ListView pageList = page.findViewById(R.id.page_weibo_list);
		// The page list must finish loading before row 5 can be tapped.
		waitUntil(() -> pageList.getCount() == 21);
		row(pageList, 5).performClick();
		StatusUI status = next(page, StatusUI.class);
		ListView list = status.findViewById(R.id.weibo_list);
		// The picture loads separately from the rows, so its 320-pixel bitmap width is part of the
		// wait.
		waitUntil(() -> list.getCount() == 3 && bitmapWidth(row(list, 0).findViewById(R.id.image)) == 320);
		View top = row(list, 0);
		assertEquals("//说得好，周末去图书馆借一本", text(top, R.id.text));
		assertEquals("读完《边城》，推荐给大家", text(top, R.id.text_in_retweet));
		assertEquals("转发:5 | 评论:2", text(top, R.id.num_of_comment));
		assertEquals("路过的猫", text(row(list, 1), R.id.user));
		assertEquals("借到了，下周还", text(row(list, 1), R.id.text));
		assertEquals("测试读者", text(row(list, 2), R.id.user));
		assertEquals("《边城》真的好看", text(row(list, 2), R.id.text));

		assertPictureLaidOut(list);
		top.findViewById(R.id.image).performClick();
		assertEquals("http://ww.wbimg.example/large/5e1fa002.png", started(status, ImageUI.class).getStringExtra("url"));

		// opened again, its picture and comments are in before the screen is first laid out
		status.finish();
		row(pageList, 5).performClick();
		// Built from the intent that the second tap started, and only created, so loading finishes
		// before start, resume and visible run.
		ActivityController<StatusUI> again = Robolectric.buildActivity(StatusUI.class, started(page, StatusUI.class)).create();
		ListView list2 = again.get().findViewById(R.id.weibo_list);
		waitUntil(() -> list2.getCount() == 3 && bitmapWidth(row(list2, 0).findViewById(R.id.image)) == 320);
		again.start().resume().visible();
		assertPictureLaidOut(list2);
	}

	/** The picture in the list's own top row is laid out, no wider than that row. */
	private static void assertPictureLaidOut(ListView list) {
		// A pending layout would leave sizes at zero, so the check waits until the list has
		// children and no layout is pending.
		waitUntil(() -> list.getChildCount() > 0 && !list.isLayoutRequested());
		View shown = list.getChildAt(0), image = shown.findViewById(R.id.image);
		assertTrue(image.getWidth() + "x" + image.getHeight(),
				image.getWidth() > 0 && image.getHeight() > 0 && image.getWidth() <= shown.getWidth());
	}
}
