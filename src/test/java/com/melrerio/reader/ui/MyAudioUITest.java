package com.melrerio.reader.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melrerio.reader.R;
import com.melrerio.reader.ReaderTestCase;
import com.melrerio.reader.data.AudioMeta;
import com.melrerio.reader.db.MyAudioDB;
import com.melrerio.reader.manager.FS;
import com.melrerio.reader.mpg123.MPG123Decoder;
import com.melrerio.reader.util.JSONLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;

public class MyAudioUITest extends ReaderTestCase {
	private ActivityController<MyAudioUI> controller;
	private MyAudioUI ui;
	private ListView list;
	private List<AudioMeta> lectures;

	/** The user has added the grammar course's three lectures; MyAudioUI is open on them. */
	@Before
	public void openMyAudio() throws Exception {
		JSONObject course = JSONLoader.loadObject(
				"http://www.apps-portal.example/apps/palm/audio.php?forum=GMAT+%E8%AF%AD%E6%B3%95%E7%B2%BE%E8%AE%B2");
		JSONArray data = course.getJSONArray("data");
		for (int i = 0; i < data.length(); i++)
			MyAudioDB.getInstance().add(AudioMeta.parseFromJson(course.getString("url"), data.getJSONObject(i)));
		lectures = MyAudioDB.getInstance().getAll();
		controller = Robolectric.buildActivity(MyAudioUI.class).setup();
		ui = controller.get();
		list = ui.findViewById(R.id.my_audio_list);
	}

	@After
	public void closeMyAudio() {
		controller.pause().stop().destroy();
	}

	private String rowText(int pos, int id) {
		return text(row(list, pos), id);
	}

	private void tapDownload(int pos) {
		row(list, pos).findViewById(R.id.download_btn).performClick();
	}

	private File file(int pos) {
		return FS.getInstance().getAudioFile(lectures.get(pos).module, lectures.get(pos).name);
	}

	private byte[] served(int pos) throws Exception {
		return Files.readAllBytes(Paths.get("stubs/data/portal/audio/grammar", lectures.get(pos).name));
	}

	private void download(int pos) {
		tapDownload(pos);
		waitUntil(() -> rowText(pos, R.id.download_state_tv).equals("下载完成"));
	}

	/** Collects the PCM the app writes to its AudioTrack. */
	private static ByteArrayOutputStream pcm() {
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> pcm.write(data, 0, data.length));
		return pcm;
	}

	/** The PCM mpg123 makes of the served lecture pos, fed in 896-byte reads as the app does, then drained. */
	private byte[] decoded(int pos) throws Exception {
		byte[] mp3 = served(pos);
		ByteBuffer out = ByteBuffer.allocateDirect(32768);
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		for (int off = 0, n = 1; n > 0; off += n) {
			n = Math.min(896, mp3.length - off);
			int m = MPG123Decoder.getInstance().decode(Arrays.copyOfRange(mp3, off, off + n), n, out);
			for (int i = 0; i < m; i++)
				pcm.write(out.get(i));
		}
		return pcm.toByteArray();
	}

	private boolean playingShown(int pos) {
		return row(list, pos).findViewById(R.id.playing_text).getVisibility() == View.VISIBLE;
	}

	private String time() {
		return text(ui.getWindow().getDecorView(), R.id.already_play_time);
	}

	@Test
	public void downloadsPausesAndResumesWhereItStopped() throws Exception {
		server.msPerKb = 20;
		tapDownload(2);
		waitUntil(() -> file(2).length() > 4096);
		assertEquals("下载中：", rowText(2, R.id.download_state_tv));
		tapDownload(2);
		waitUntil(() -> rowText(2, R.id.download_state_tv).equals("暂停下载："));
		String percent = rowText(2, R.id.download_progress_tv);
		assertTrue(percent, percent.matches("[1-9][0-9]?%"));
		File idx = new File(file(2).getPath() + ".idx");
		waitUntil(() -> idx.length() > 0);
		Thread.sleep(300); // the user taps again a moment later, when the download has stopped
		String saved = new String(Files.readAllBytes(idx.toPath())).trim();
		assertTrue(saved, saved.matches("0,\\d+"));

		download(2);
		int stoppedAt = Integer.parseInt(saved.split(",")[1]);
		assertTrue(server.fileRequests.contains("/audio/grammar/l3.mp3 bytes=" + stoppedAt + "-32598"));
		assertArrayEquals(served(2), Files.readAllBytes(file(2).toPath()));
		assertEquals("0,32599", new String(Files.readAllBytes(idx.toPath())).trim());
	}

	@Test
	public void downloadsOneAtATimeFromTheQueue() {
		server.msPerKb = 20;
		tapDownload(2);
		waitUntil(() -> rowText(2, R.id.download_state_tv).equals("下载中："));
		tapDownload(0);
		waitUntil(() -> rowText(0, R.id.download_state_tv).equals("等待下载..."));
		tapDownload(0);
		waitUntil(() -> rowText(0, R.id.download_state_tv).equals("暂停下载："));
		tapDownload(0);
		waitUntil(() -> rowText(0, R.id.download_state_tv).equals("等待下载..."));
		assertEquals("下载中：", rowText(2, R.id.download_state_tv));
		waitUntil(() -> rowText(2, R.id.download_state_tv).equals("下载完成"));
		waitUntil(() -> rowText(0, R.id.download_state_tv).equals("下载完成"));
	}

	@Test
	public void streamsALectureWhileItDownloads() {
		AtomicInteger pcm = new AtomicInteger();
		int[] rate = new int[1];
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			pcm.addAndGet(data.length);
			rate[0] = format.getSampleRate();
		});
		server.msPerKb = 40;
		SeekBar seek = ui.findViewById(R.id.progress_bar);
		clickRow(list, 2);
		waitUntil(() -> pcm.get() > 0 && rowText(2, R.id.playing_text).equals("播放中..."));
		assertEquals(44100, rate[0]);

		ui.onProgressChanged(seek, 50, true);
		ui.onPeriodicNotification(ui.getAudio());
		waitUntil(() -> true);
		assertTrue(seek.getProgress() + "", seek.getProgress() >= 50 && seek.getProgress() < 70);
		ui.findViewById(R.id.fast_forward_btn).performClick();
		ui.onPeriodicNotification(ui.getAudio());
		waitUntil(() -> true);
		assertTrue(seek.getProgress() + "", seek.getProgress() >= 83);
		ui.findViewById(R.id.fast_rewind_btn).performClick();
		ui.onPeriodicNotification(ui.getAudio());
		waitUntil(() -> true);
		assertTrue(seek.getProgress() + "", seek.getProgress() >= 50 && seek.getProgress() < 83);

		waitUntil(() -> rowText(2, R.id.playing_text).isEmpty() || !playingShown(2));
		waitUntil(() -> seek.getProgress() == 0 && time().equals("0:00:00"));
		assertEquals(R.drawable.play, shadowOf(((ImageView) ui.findViewById(R.id.play_pause_btn)).getDrawable()).getCreatedFromResId());
		assertTrue(pcm.get() > 0);
	}

	@Test
	public void streamPausedAndResumedPlaysOnToItsEnd() throws Exception {
		ByteArrayOutputStream pcm = pcm();
		server.msPerKb = 200; // the download is still running when the user resumes
		clickRow(list, 2);
		waitUntil(() -> pcm.size() > 0);
		ImageView play = ui.findViewById(R.id.play_pause_btn);
		play.performClick();
		waitUntil(() -> rowText(2, R.id.playing_text).equals("播放暂停"));
		Thread.sleep(2000);
		int paused = pcm.size();
		play.performClick();
		waitUntil(() -> pcm.size() > paused && !playingShown(2));
		assertEquals(R.drawable.play, shadowOf(play.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void streamThatStallsYieldsThePcmOfTheWholeLecture() throws Exception {
		ByteArrayOutputStream pcm = pcm();
		server.msPerKb = 150;
		clickRow(list, 1);
		waitUntil(() -> pcm.size() > 0);
		waitUntil(() -> !playingShown(1));
		assertArrayEquals(decoded(1), pcm.toByteArray());
	}

	@Test
	public void playsADownloadedLectureWithTheMediaPlayer() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		download(0);
		clickRow(list, 0);
		waitUntil(() -> rowText(0, R.id.playing_text).equals("播放中..."));
		ImageView play = ui.findViewById(R.id.play_pause_btn);
		play.performClick();
		waitUntil(() -> rowText(0, R.id.playing_text).equals("播放暂停"));
		play.performClick();
		waitUntil(() -> rowText(0, R.id.playing_text).equals("播放中..."));

		ui.findViewById(R.id.fast_forward_btn).performClick();
		waitUntil(() -> time().equals("0:00:20"));
		ui.findViewById(R.id.fast_rewind_btn).performClick();
		waitUntil(() -> time().equals("0:00:00"));
		ui.onProgressChanged(ui.findViewById(R.id.progress_bar), 50, true);
		waitUntil(() -> time().equals("0:00:30"));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		waitUntil(() -> !playingShown(0));
		assertEquals("0:00:00", time());
		assertEquals(R.drawable.play, shadowOf(play.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void longPressDeletesALectureAndItsFiles() throws Exception {
		download(0);
		File idx = new File(file(0).getPath() + ".idx");
		assertTrue(file(0).exists() && idx.exists());
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
		dialog("删除音频").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> list.getCount() == 2);
		assertEquals("第二讲 修饰与指代", rowText(0, R.id.audio_title));
		assertEquals(2, MyAudioDB.getInstance().getAll().size());
		assertFalse(file(0).exists() || idx.exists());
	}
}
