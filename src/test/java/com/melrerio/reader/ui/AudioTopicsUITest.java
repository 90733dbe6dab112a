/*
 * Drives one course's lecture list from its intent extras through to playback. The add button
 * stores a lecture in MyAudioDB, and adding the same lecture again shows a different toast.
 * Tapping a row both stores the lecture and starts MyAudioUI. That activity is then built from the
 * very intent the tap started, and it must mark the tapped lecture as playing.
 */
package com.melrerio.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.melrerio.reader.R;
import com.melrerio.reader.ReaderTestCase;
import com.melrerio.reader.data.AudioMeta;
import com.melrerio.reader.db.MyAudioDB;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class AudioTopicsUITest extends ReaderTestCase {
	/**
	 * Scans every stored AudioMeta for the id, and returns false when the database is empty or has
	 * no match.
	 */
	private static boolean stored(int id) {
		for (AudioMeta m : MyAudioDB.getInstance().getAll())
			if (m.id == id)
				return true;
		return false;
	}

	@Test
	public void listsLecturesAddsThemAndPlaysOne() {
		Intent intent = new Intent().putExtra("text", "GMAT 语法精讲").putExtra("link",
				"http://www.apps-portal.example/apps/palm/audio.php?forum=GMAT+%E8%AF%AD%E6%B3%95%E7%B2%BE%E8%AE%B2");
		AudioTopicsUI topics = Robolectric.buildActivity(AudioTopicsUI.class, intent).setup().get();
		ListView list = topics.findViewById(R.id.audio_topics_list);
		// The rows fill in asynchronously, so the count is polled instead of being read right
		// after setup.
		waitUntil(() -> list.getAdapter() != null && list.getCount() == 3);
		assertEquals("第一讲 主谓一致", text(row(list, 0), R.id.audio_title));
		assertEquals("主讲人:周老师 时长:0:01:00", text(row(list, 0), R.id.audio_detail_info));

		row(list, 0).findViewById(R.id.add_audio_btn).performClick();
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		assertTrue(stored(101));
		row(list, 0).findViewById(R.id.add_audio_btn).performClick();
		assertEquals("已添加到播放列表", ShadowToast.getTextOfLatestToast());

		// Row 1 is tapped without being added first, so finding id 102 stored shows that the tap
		// adds it.
		clickRow(list, 1);
		assertTrue(stored(102));
		ActivityController<MyAudioUI> player = Robolectric.buildActivity(MyAudioUI.class,
				started(topics, MyAudioUI.class)).setup();
		ListView mine = player.get().findViewById(R.id.my_audio_list);
		// Advances the main looper by a second so that delayed work queued by MyAudioUI runs
		// before polling.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitUntil(() -> text(row(mine, 1), R.id.playing_text).equals("播放中..."));
		assertEquals("第二讲 修饰与指代", text(row(mine, 1), R.id.audio_title));
		player.pause().stop().destroy();
	}
}
