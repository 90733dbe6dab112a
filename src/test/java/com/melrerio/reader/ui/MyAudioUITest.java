/*
 * Tests MyAudioUI, the playlist of stored lectures, which plays in two ways. A downloaded file
 * goes to the MediaPlayer. A lecture still downloading is streamed through AudioInputStream,
 * decoded by MPG123Decoder and written to an AudioTrack. Before each test the three lectures of
 * the grammar course are fetched with JSONLoader and added to MyAudioDB, and the activity is
 * built; after each test it is destroyed. server.msPerKb paces the served file, so a download is
 * still running when a test pauses, seeks or deletes.
 */
package com.melrerio.reader.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melrerio.reader.R;
import com.melrerio.reader.ReaderTestCase;
import com.melrerio.reader.data.AudioInputStream;
import com.melrerio.reader.data.AudioMeta;
import com.melrerio.reader.data.DownloadUpdater;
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
import org.robolectric.shadows.ShadowPowerManager;

public class MyAudioUITest extends ReaderTestCase {
	/**
	 * Kept so that closeMyAudio can take the activity through pause, stop and destroy; a test that
	 * rebuilds the activity must reassign it.
	 */
	private ActivityController<MyAudioUI> controller;
	private MyAudioUI ui;
	private ListView list;
	/**
	 * The lectures in the order MyAudioDB returns them; the tests match them to list rows by
	 * position.
	 */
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
		// The local path that FS gives the lecture, from its module and file name.
		return FS.getInstance().getAudioFile(lectures.get(pos).module, lectures.get(pos).name);
	}

	private byte[] served(int pos) throws Exception {
		// The bytes a complete download must produce, read from the stubs folder under the
		// lecture's name.
		return Files.readAllBytes(Paths.get("stubs/data/portal/audio/grammar", lectures.get(pos).name));
	}

	private void download(int pos) {
		tapDownload(pos);
		waitUntil(() -> rowText(pos, R.id.download_state_tv).equals("下载完成"));
	}

	/** Collects the PCM the app writes to its AudioTrack. */
	private static ByteArrayOutputStream pcm() {
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		// Every AudioTrack write is appended in order, so the buffer ends up holding the whole PCM
		// stream the app played.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> pcm.write(data, 0, data.length));
		return pcm;
	}

	/** The PCM mpg123 makes of the served lecture pos, fed in 896-byte reads as the app does, then drained. */
	private byte[] decoded(int pos) throws Exception {
		byte[] mp3 = served(pos);
		// A direct buffer of 32768 bytes receives each call's output; only its first m bytes are
		// valid.
		ByteBuffer out = ByteBuffer.allocateDirect(32768);
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		// n starts at 1 only to enter the loop. Each pass feeds min(896, remaining) bytes, and the
		// pass that feeds 0 is the drain call that ends the loop. For a 2000-byte file the feeds
		// are 896, 896, 208 and then 0.
		for (int off = 0, n = 1; n > 0; off += n) {
			n = Math.min(896, mp3.length - off);
			int m = MPG123Decoder.getInstance().decode(Arrays.copyOfRange(mp3, off, off + n), n, out);
			// The absolute get(i) never moves the buffer's position, so each decode call writes
			// from the start again.
			for (int i = 0; i < m; i++)
				pcm.write(out.get(i));
		}
		return pcm.toByteArray();
	}

	private boolean playingShown(int pos) {
		return row(list, pos).findViewById(R.id.playing_text).getVisibility() == View.VISIBLE;
	}

	/** Starts meta's download on a stream of its own; updates counts one as it starts, one as it ends. */
	private static AudioInputStream startDownload(AudioMeta meta, AtomicInteger updates) {
		AudioInputStream ais = new AudioInputStream(meta);
		ais.startDownload(new DownloadUpdater() {
			public void onUpdate() {
				updates.incrementAndGet();
			}

			public void onFinish() {
			}
		});
		return ais;
	}

	/** Lecture pos as stored, but kept in module and fetched from baseurl. */
	private AudioMeta lecture(int pos, String module, String baseurl) {
		AudioMeta m = lectures.get(pos);
		// Copies every field except module and baseurl, so one lecture can be pointed at another
		// folder or address.
		return new AudioMeta(m.id, m.title, m.lecturer, module, m.duration, m.size, baseurl, m.name);
	}

	/** Taps lecture pos, the stand-in sending msPerKb, and waits until its PCM flows. */
	private void stream(int pos, int msPerKb) {
		ByteArrayOutputStream pcm = pcm();
		server.msPerKb = msPerKb;
		clickRow(list, pos);
		waitUntil(() -> pcm.size() > 0);
	}

	/** The seek bar's progress once the stream has reported its position. */
	private int progress() {
		// The periodic notification is called directly, and a wait on an always-true condition
		// gives queued main-thread work a chance to run before the bar is read.
		ui.onPeriodicNotification(ui.getAudio());
		waitUntil(() -> true);
		return ((SeekBar) ui.findViewById(R.id.progress_bar)).getProgress();
	}

	private String time() {
		return text(ui.getWindow().getDecorView(), R.id.already_play_time);
	}

	@Test
	public void downloadsPausesAndResumesWhereItStopped() throws Exception {
		server.msPerKb = 20;
		tapDownload(2);
		// Waiting for more than 4096 bytes on disk makes the pause land partway through the file,
		// not before the first write.
		waitUntil(() -> file(2).length() > 4096);
		assertEquals("下载中：", rowText(2, R.id.download_state_tv));
		tapDownload(2);
		waitUntil(() -> rowText(2, R.id.download_state_tv).equals("暂停下载："));
		String percent = rowText(2, R.id.download_progress_tv);
		// The regex accepts 1% to 99%, which is a partial download.
		assertTrue(percent, percent.matches("[1-9][0-9]?%"));
		File idx = new File(file(2).getPath() + ".idx");
		waitUntil(() -> idx.length() > 0);
		Thread.sleep(300); // the user taps again a moment later, when the download has stopped
		String saved = new String(Files.readAllBytes(idx.toPath())).trim();
		// The .idx record holds two numbers: the first is 0, and the second is where the resumed
		// request starts.
		assertTrue(saved, saved.matches("0,\\d+"));

		download(2);
		// The resumed request asks for bytes from stoppedAt to 32598, the last byte of the
		// 32599-byte file, so saved bytes are not fetched again. With 10000 saved, the header
		// reads bytes=10000-32598.
		int stoppedAt = Integer.parseInt(saved.split(",")[1]);
		assertTrue(server.fileRequests.contains("/audio/grammar/l3.mp3 bytes=" + stoppedAt + "-32598"));
		assertArrayEquals(served(2), Files.readAllBytes(file(2).toPath()));
		assertEquals("0,32599", new String(Files.readAllBytes(idx.toPath())).trim());
	}

	@Test
	public void downloadsOneAtATimeFromTheQueue() {
		server.msPerKb = 20;
		// While lecture 2 downloads, tapping lecture 0 queues it as waiting; a second tap pauses
		// it and a third queues it again, and lecture 2 keeps running throughout.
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
		// Records the total PCM written and the sample rate of the last write.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			pcm.addAndGet(data.length);
			rate[0] = format.getSampleRate();
		});
		server.msPerKb = 40;
		SeekBar seek = ui.findViewById(R.id.progress_bar);
		clickRow(list, 2);
		waitUntil(() -> pcm.get() > 0 && rowText(2, R.id.playing_text).equals("播放中..."));
		assertEquals(44100, rate[0]);

		// A drag to 50 must move playback to about halfway; the check allows 50 up to 69 because
		// playback keeps advancing.
		ui.onProgressChanged(seek, 50, true);
		ui.onPeriodicNotification(ui.getAudio());
		waitUntil(() -> true);
		assertTrue(seek.getProgress() + "", seek.getProgress() >= 50 && seek.getProgress() < 70);
		// Fast forward from about 50 must reach at least 83, and fast rewind must come back below
		// 83 but not before 50.
		ui.findViewById(R.id.fast_forward_btn).performClick();
		ui.onPeriodicNotification(ui.getAudio());
		waitUntil(() -> true);
		assertTrue(seek.getProgress() + "", seek.getProgress() >= 83);
		ui.findViewById(R.id.fast_rewind_btn).performClick();
		ui.onPeriodicNotification(ui.getAudio());
		waitUntil(() -> true);
		assertTrue(seek.getProgress() + "", seek.getProgress() >= 50 && seek.getProgress() < 83);

		// When the lecture ends, the playing label empties or hides, then the bar and the elapsed
		// time reset to zero and the button shows play again.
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
		// After two seconds of pause the PCM size is sampled; resuming must write more than this
		// and play on to the end.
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
		// With a slow server the stream must wait for data instead of ending early: the PCM played
		// equals, byte for byte, what decoded gives for the whole file.
		assertArrayEquals(decoded(1), pcm.toByteArray());
	}

	@Test
	public void playsADownloadedLectureWithTheMediaPlayer() {
		// Every source reports a duration of 60000 ms, so 50 on the seek bar means 0:00:30.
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

		// Idling the looper for 31 s carries playback from 0:00:30 past the 60 s end, which must
		// reset the time and the button.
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
		// A long press on row 0 opens the delete confirmation, whose positive button removes the
		// lecture and its files.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
		dialog("删除音频").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> list.getCount() == 2);
		assertEquals("第二讲 修饰与指代", rowText(0, R.id.audio_title));
		assertEquals(2, MyAudioDB.getInstance().getAll().size());
		assertFalse(file(0).exists() || idx.exists());
	}

	@Test
	public void aDownloadThatCannotConnectEnds() {
		AtomicInteger updates = new AtomicInteger();
		// An ftp base address gives a download that cannot connect; it must still report a start
		// and an end and then stop downloading.
		AudioInputStream ais = startDownload(lecture(2, "语法", "ftp://www.apps-portal.example/audio/grammar/"), updates);
		waitUntil(() -> updates.get() == 2);
		assertFalse(ais.isDownloading());
	}

	@Test
	public void aDownloadStoppedRightAfterItsStartStops() {
		server.msPerKb = 20;
		AtomicInteger updates = new AtomicInteger();
		AudioInputStream ais = startDownload(lectures.get(2), updates);
		// Stopping before any data arrives must still end the download with two updates, leaving
		// it neither running nor complete.
		ais.stopDownload(AudioInputStream.PAUSED_STATE.PAUED);
		waitUntil(() -> updates.get() == 2);
		assertFalse(ais.isDownloading() || ais.isDownloaded());
	}

	@Test
	public void aLectureDeletedWhileItDownloadsLeavesNoFiles() {
		server.msPerKb = 20;
		AtomicInteger updates = new AtomicInteger();
		AudioInputStream ais = startDownload(lectures.get(2), updates);
		waitUntil(() -> file(2).length() > 4096);
		// Deleting during the download must stop the writer and leave neither file behind, even
		// though bytes were already written.
		ais.deleteFile();
		waitUntil(() -> updates.get() == 2);
		assertFalse(file(2).exists() || new File(file(2).getPath() + ".idx").exists());
	}

	@Test
	public void aLectureWhoseFilesCannotOpenNeitherDownloadsNorReads() throws Exception {
		FS.getInstance().getFile("audio/blocked").createNewFile(); // a file where its folder goes
		// With a file blocking the module folder, the stream can neither start downloading nor
		// read: read returns -1 at once.
		AudioInputStream ais = startDownload(lecture(2, "blocked", lectures.get(2).baseurl), new AtomicInteger());
		assertFalse(ais.isDownloading());
		assertEquals(-1, ais.read(new byte[896], 0, 896));
		ais.deleteFile();
	}

	@Test
	public void switchingStreamsKeepsTheWakeLock() {
		// Lecture 2 streams slowly; tapping lecture 1 ends its task, and the wake lock must still
		// be held for the new one.
		stream(2, 200);
		clickRow(list, 1);
		AtomicInteger writes = new AtomicInteger();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> writes.incrementAndGet());
		waitUntil(() -> writes.get() > 1); // lecture 1 plays, so lecture 2's task has ended
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void leavingTheScreenReleasesItsAudioTrack() {
		AudioTrack track = ui.getAudio();
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(MyAudioUI.class).setup(); // the user comes back
		// The old AudioTrack must be released on destroy; this is checked after a new activity has
		// been built.
		assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
	}

	@Test
	public void fastForwardMovesAStreamWhoseDownloadStopped() {
		stream(2, 200);
		((MyAudioUI.ViewHolder) row(list, 2).getTag()).audioStream.stopDownload(AudioInputStream.PAUSED_STATE.PAUED);
		ui.findViewById(R.id.fast_forward_btn).performClick();
		int progress = progress();
		assertTrue(progress + "", progress >= 33);
	}

	@Test
	public void seekingAPausedStreamWhoseDownloadFinishedMovesIt() {
		stream(2, 100);
		ui.findViewById(R.id.play_pause_btn).performClick();
		// Playback is paused while the download runs on to its end, so a later seek must land
		// exactly on 50, with nothing playing to move it further.
		waitUntil(() -> rowText(2, R.id.download_state_tv).equals("下载完成"));
		ui.onProgressChanged(ui.findViewById(R.id.progress_bar), 50, true);
		assertEquals(50, progress());
	}

	@Test
	public void theDeletedLectureIsNotPlayedAgain() {
		stream(2, 200);
		ImageView play = ui.findViewById(R.id.play_pause_btn);
		play.performClick();
		// Lecture 2 is paused, its download tapped, and then it is deleted; pressing play
		// afterward must not restart it, so the play icon stays.
		tapDownload(2);
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 2), 2, 0);
		dialog("删除音频").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> list.getCount() == 2);
		play.performClick();
		assertEquals(R.drawable.play, shadowOf(play.getDrawable()).getCreatedFromResId());
	}
}
