/*
 * Checks the audio tab's two-row course list. Tapping a course must start AudioTopicsUI with the
 * course's text and link, and the right title button must open MyAudioUI.
 */
package com.melrerio.reader.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.melrerio.reader.R;
import com.melrerio.reader.ReaderTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TabAudioUITest extends ReaderTestCase {
	@Test
	public void listsCoursesAndOpensOneOrMyAudio() {
		TabAudioUI audio = Robolectric.buildActivity(TabAudioUI.class).setup().get();
		ListView list = audio.findViewById(R.id.audio_list);
		waitUntil(() -> list.getCount() == 2);
		assertEquals("托福听力训练", text(row(list, 1), R.id.item_text));

		clickRow(list, 0);
		Intent open = started(audio, AudioTopicsUI.class);
		assertEquals("GMAT 语法精讲", open.getStringExtra("text"));
		assertEquals("http://www.apps-portal.example/apps/palm/audio.php?forum=GMAT+%E8%AF%AD%E6%B3%95%E7%B2%BE%E8%AE%B2",
				open.getStringExtra("link"));

		clickTitleButton(audio, R.id.title_btn_right);
		// Only the start of MyAudioUI matters here, so the returned intent is not used.
		started(audio, MyAudioUI.class);
	}
}
