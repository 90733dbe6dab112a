/*
 * Shows the audio entries stored in MyAudioDB as a list, wrapping each in an AudioInputStream, and
 * plays them two ways. A stream that is not fully downloaded is fed by a PlayTask running on the
 * looper thread PlayThread into an AudioTrack, whose periodic position callbacks move the seek
 * bar. A downloaded file plays through a MediaPlayer, and a SeekBarUpdateTask polls its position
 * instead. Where this code starts downloads, only one runs at a time: the others wait in
 * waitQueue, and wakeUpOneDownloading starts the next one. The volatile playState is shared by the
 * UI thread, PlayThread and the player callbacks, and updateListView repaints a cached row from
 * any of them through runOnUiThread.
 */
package com.melrerio.reader.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melrerio.reader.R;
import com.melrerio.reader.data.AudioHolder;
import com.melrerio.reader.data.AudioInputStream;
import com.melrerio.reader.data.AudioMeta;
import com.melrerio.reader.data.DownloadUpdater;
import com.melrerio.reader.db.MyAudioDB;
import com.melrerio.reader.mpg123.MPG123Decoder;
import com.melrerio.reader.util.TimeFormatter;
import com.melrerio.reader.util.Zlog;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * AudioHolder lets an AudioInputStream reach the AudioTrack through getAudio when feed is given
 * this activity, and setAudio swaps the track and re-registers the position listener.
 */
public class MyAudioUI extends BaseUI implements
		AudioTrack.OnPlaybackPositionUpdateListener, SeekBar.OnSeekBarChangeListener,
		AudioHolder {

	public static final String KEY_PLAY_ON_LOAD_ID = "KEY_PLAY_ON_LOAD_ID";
	private boolean sdcardOk = true;
	/**
	 * Stays -1 unless the launching intent carries KEY_PLAY_ON_LOAD_ID; onCreate compares it with
	 * AudioMeta.id to choose a stream to start playing automatically.
	 */
	private int playId = -1;

	private ListView myAudioLV;
	private MyAudioAdapter adapter;
	/**
	 * Built in the same order as metas, which is also the adapter's data list, so a list position
	 * indexes both lists; removeItem removes from both to keep them aligned.
	 */
	private List<AudioInputStream> audioInputStreams = new ArrayList<AudioInputStream>();
	private PowerManager.WakeLock wl;

	private AudioTrack audio;
	private MediaPlayer mp;
	/**
	 * Minimum AudioTrack buffer from getMinBufferSize; the same value is also passed as the
	 * position notification period.
	 */
	private int bufsize;
	private PlayThread playThread;
	private PlayTask playTask;
	/**
	 * The stream being played or paused; stopAllPlaying and reset set it to null, and reset first
	 * copies it into lastPlayStream.
	 */
	private AudioInputStream curPlayStream = null;
	private AudioInputStream lastPlayStream = null;
	/**
	 * Set while the delete dialog is open so updateListView paints that row with the focus
	 * background.
	 */
	private AudioInputStream toRemove = null;

	private ImageButton btnBack;

	private ImageView playPauseBtn;
	private ImageView fastForwardBtn;
	private ImageView fastRewindBtn;
	private SeekBar seekBar;
	private TextView alreadyPlayTV, toPlayTV;
	private SeekBarUpdateTask sbUpdateTask;

	private static final String DOWNLOADING = "下载中：";
	private static final String DOWNLOAD_PAUSED = "暂停下载：";
	private static final String DOWNLOAD_COMPLETE = "下载完成";
	private static final String DOWNLOAD_WAITING = "等待下载...";
	private static final String PLAYING = "播放中...";
	private static final String PLAY_PAUSED = "播放暂停";
	private static final String DEFAULT_TIME_TEXT = "0:00:00";

	private final int PLAY_TASK_PRIORITY = 7;

	private Handler handler;
	private List<AudioMeta> metas;

	/**
	 * Volatile because PlayTask reads it on PlayThread while the UI thread and player callbacks
	 * change it.
	 */
	private volatile PLAY_STATE playState = PLAY_STATE.RESET;

	// for fast updating
	private HashMap<View, AudioInputStream> view2ais = new HashMap<View, AudioInputStream>();

	// for download serialization
	private LinkedList<AudioInputStream> waitQueue = new LinkedList<AudioInputStream>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getIntent().getExtras() != null) {
			playId = getIntent().getExtras().getInt(KEY_PLAY_ON_LOAD_ID);
		}

		setContentView(R.layout.my_audio);
		myAudioLV = (ListView) findViewById(R.id.my_audio_list);
		seekBar = (SeekBar) findViewById(R.id.progress_bar);
		// Progress is handled as a percentage everywhere: callbacks set 0 to 100 and
		// onProgressChanged reads it back as a percent.
		seekBar.setMax(100);
		seekBar.setProgress(0);
		seekBar.setOnSeekBarChangeListener(this);
		alreadyPlayTV = (TextView) findViewById(R.id.already_play_time);
		alreadyPlayTV.setText(DEFAULT_TIME_TEXT);
		toPlayTV = (TextView) findViewById(R.id.to_play_time);
		toPlayTV.setText(DEFAULT_TIME_TEXT);
        
		// Created on the UI thread, so its messages run there. Message 0 comes from
		// refreshAudioList, and play also passes this handler to the AudioTrack so position
		// callbacks arrive on the UI thread.
		handler = new Handler() {
			@Override
            public void handleMessage(Message msg) {
	            switch (msg.what) {
	            case 0:
	            	// refresh ListView
	    			adapter.notifyDataSetChanged();
	            	myAudioLV.requestFocusFromTouch();
	            	break;
	            }
            }
		};

		setTitle();

		// ensure the permissions are allowed
		// otherwise not even a local path can be found
		if(Environment.getExternalStorageDirectory().canWrite() == false) {
			Toast.makeText(this, "存储卡不可用,请检查存储卡状态", Toast.LENGTH_LONG).show();
			sdcardOk = false;
			// This early return leaves wl, adapter, audio, playThread and mp unset; onStop checks
			// sdcardOk so that it skips reset on that path.
			return;
		} else {
			sdcardOk = true;
		}
		
		// A partial wake lock keeps the CPU running with the screen off; play acquires it, and
		// pause, reset, onPause and a finished PlayTask release it.
		wl = ((PowerManager) getSystemService(POWER_SERVICE))
			.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SWU");

		setupControlButton();
		
		// setup ListView
		metas =  MyAudioDB.getInstance().getAll();
		// One AudioInputStream per meta, in the same order, so position i in the ListView maps to
		// audioInputStreams.get(i).
		for (int i = 0; i < metas.size(); ++i) {
			audioInputStreams.add(new AudioInputStream(metas.get(i)));
		}
		adapter = new MyAudioAdapter(this, metas);
		myAudioLV.setAdapter(adapter);
		myAudioLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				play(audioInputStreams.get(position));
				myAudioLV.requestFocusFromTouch();
			}

		});
		myAudioLV.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
				// The stream comes from the row view. The long click is swallowed with no dialog
				// when that row is downloading, or when it is the stream currently playing.
				final AudioInputStream ais = view2ais.get(view);
				// ignore longClick on downloading/reading
				AudioInputStream clickAis = audioInputStreams.get(position);
				if (clickAis.isDownloading()) {
					return true;
				}
				if (curPlayStream == ais && playState == PLAY_STATE.PLAYING) {
					return true;
				}
				// toRemove is set before the repaint so the row shows as selected while the dialog
				// is open.
				toRemove = ais;
				View streamView = adapter.fetchView(ais);
				updateListView(streamView);
				myAudioLV.requestFocusFromTouch();

				new AlertDialog.Builder(MyAudioUI.this)
				.setTitle("删除音频")
				.setMessage("确定删除选中的音频？")
				.setPositiveButton("删除", new DialogInterface.OnClickListener() {

					// When the current stream is deleted, reset stops playback before removeItem
					// deletes its file.
					public void onClick(DialogInterface dialoginterface, int i) {
						toRemove = ais;
						if (curPlayStream == ais) {
							reset();
						}
						adapter.removeItem(view);
					}

				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

					// Cancelling clears the selection and repaints, so the row goes back to its
					// normal background.
					public void onClick(DialogInterface dialoginterface, int i) {
						toRemove = null;
						adapter.notifyDataSetChanged();
						myAudioLV.requestFocusFromTouch();
					}

				}).show();

				return true;
			}});
		
		// setup native player config
		int samplerate = (int) MPG123Decoder.getInstance().getRate();
		int channels = MPG123Decoder.getInstance().getChannels() == 2 ?
				AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO;
		bufsize = AudioTrack.getMinBufferSize(
					samplerate,
					channels,
					AudioFormat.ENCODING_PCM_16BIT);
        audio = new AudioTrack(
        			AudioManager.STREAM_MUSIC,
                    samplerate,
                    channels,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufsize,
                    AudioTrack.MODE_STREAM);

        // This return also skips creating playThread and mp.
        if (audio.getState() == AudioTrack.STATE_UNINITIALIZED) {
        	// no way here
        	Zlog.e("init audio error");
        	Toast.makeText(this, "音频初始化出错，请重试", Toast.LENGTH_LONG).show();
        	return;
        }

        // Here the listener is registered without a handler; play and setAudio re-register it with
        // handler.
        audio.setPositionNotificationPeriod(bufsize);
        audio.setPlaybackPositionUpdateListener(this);

		// PlayThread runs a looper, so the PlayTask and SeekBarUpdateTask objects posted to it run
		// one at a time, in the order they were posted.
		playThread = new PlayThread();
		playThread.start();

        mp = new MediaPlayer();
        // A MediaPlayer that reaches the end resets the whole state, then the button shows play
        // unless something has started again.
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
			public void onCompletion(MediaPlayer MP) {
				reset();
				runOnUiThread(new Runnable(){
					public void run(){
						if (playState != PLAY_STATE.PLAYING) {
							playPauseBtn.setImageResource(R.drawable.play);
						}
					}});
			}});

        int i = 0;
        // Auto-play: finds the adapter row whose meta id equals playId. It then blocks the UI
        // thread for up to 50 × 200 ms = 10 s until playThread has its looper, and plays one
        // second later through the handler.
        if (playId >= 0) {
        	for (i = 0; i < adapter.getCount(); ++i) {
        		AudioMeta meta = (AudioMeta) adapter.getItem(i);
        		if (meta.id == playId) {
        			// wait up to 10s for playThread ready
        			for (int j = 0; j < 50; ++j) {
        				if (playThread.isReady()) {
        					break;
        				}
        				try {
        					Thread.sleep(200);
        				} catch (Exception e) {
        					Zlog.e(e);
        				}
        			}
        			// i is an adapter position, and the same index is valid in audioInputStreams
        			// because both lists share one order.
        			final AudioInputStream stream = audioInputStreams.get(i);
        			handler.postDelayed(new Runnable() {
        				@Override
        				public void run() {
        					play(stream);
        				}
        			}, 1000);
        			break;
        		}
        	}
        }
	}

	private void setTitle() {
		findViewById(R.id.title_logo).setVisibility(View.GONE);
		((TextView)findViewById(R.id.title)).setText("我的音频");
		findViewById(R.id.title).setVisibility(View.VISIBLE);
		btnBack = (ImageButton) findViewById(R.id.title_btn_left);
		btnBack.setImage(R.drawable.back_button);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				MyAudioUI.this.finish();
			}
		});
	}

	/**
	 * Keeps one View per stream in viewList and never reuses convertView, so each row keeps its
	 * own ViewHolder and download listener. data is the same list object as metas.
	 */
	class MyAudioAdapter extends BaseAdapter {

		private Context context;
		private List<AudioMeta> data;

		private HashMap<AudioInputStream, View> viewList;
		private LayoutInflater inflater;

		public MyAudioAdapter(Context context, List<AudioMeta> data) {
			this.context = context;
			this.data = data;
			viewList = new HashMap<AudioInputStream, View>();
			inflater = LayoutInflater.from(this.context);
		}

		public int getCount() {
			return data.size();
		}

		/**
		 * Store the view ref
		 * @param ais
		 * @param view
		 */
		public void storeView(final AudioInputStream ais, final View view) {
			// The two maps are written together and removed together in removeItem, so a stream
			// and its view can be found from either side.
			viewList.put(ais, view);
			view2ais.put(view, ais);
		}
		
		/**
		 * Get AudioInputStream by View
		 * @param view
		 * @return
		 */
		public AudioInputStream getViewStream(final View view) {
			// Linear search over viewList; view2ais gives the same answer by direct lookup.
			for (Iterator<AudioInputStream> iter = viewList.keySet().iterator(); iter.hasNext();) {
				AudioInputStream key = iter.next();
				if (viewList.get(key) == view) {
					return key;
				}
			}
			return null;
		}

		/**
		 * Returns null only for a null stream. Otherwise it returns the cached row, or builds one
		 * with genView, which stores it so that later calls hit the cache.
		 */
		public View fetchView(final AudioInputStream ais) {
			if (ais == null) {
				Zlog.e("index out of bounds", ais);
				return null;
			}

			View ret = viewList.get(ais);

			if (ret == null) {
				ret = genView(ais);
			}

			return ret;
		}

		public Object getItem(final int pos) {
			// A position past the end returns null instead of throwing.
			return (data.size() > pos) ? data.get(pos) : null;
		}

		public long getItemId(int id) {
			return id;
		}

		/**
		 * The view must be a row stored through storeView, since the stream is found through
		 * view2ais. The database row, the data entry and the file go first, then the map entries
		 * and the queue entry. A null view only refreshes the list.
		 */
		public void removeItem(final View view) {
			if (view != null) {
				final AudioInputStream ais = view2ais.get(view);
				MyAudioDB.getInstance().delete(ais.getMeta());
				data.remove(ais.getMeta());
				ais.deleteFile();
				viewList.remove(ais);
				view2ais.remove(view);
				// A deleted stream must leave the download queue, or wakeUpOneDownloading could
				// start it after its file is gone; nor may the play button restart it.
				waitQueue.remove(ais);
				if (lastPlayStream == ais) {
					lastPlayStream = null;
				}
				audioInputStreams.remove(ais);
			}
			notifyDataSetChanged();
			myAudioLV.requestFocusFromTouch();
		}

		/**
		 * Builds a row, fills a ViewHolder in the view's tag, and registers the row in both maps
		 * before the first paint.
		 */
		private View genView(final AudioInputStream ais) {
			final AudioMeta curdata = ais.getMeta();
			View view = inflater.inflate(R.layout.my_audio_item, null);
			final ViewHolder holder = new ViewHolder();
			holder.contentWrapper = (RelativeLayout) view.findViewById(R.id.audio_content_wrapper);
			holder.textWrapper = (LinearLayout) view.findViewById(R.id.audio_text_wrapper);
			holder.title = (TextView) view.findViewById(R.id.audio_title);
			holder.downloadState = (TextView) view.findViewById(R.id.download_state_tv);
			holder.downloadProgressTV = (TextView) view.findViewById(R.id.download_progress_tv);
			holder.downloadControl = (ImageView) view.findViewById(R.id.download_btn);
			holder.playStateText = (TextView) view.findViewById(R.id.playing_text);
			holder.audioStream = ais;
			view.setTag(holder);
			holder.title.setText(curdata.title);

			// avoid recycle getView
			storeView(ais, view);

			// updateListView finds the stream through view2ais, so storeView has to run before it
			// or the paint is skipped.
			updateListView(view);

			holder.downloadControl.setOnLongClickListener(null);
			// The download button cycles through states. If the stream is downloading, it is
			// paused and the next queued stream starts. If it is PAUED, it starts now when nothing
			// else is downloading, or else joins the queue as WAITING. If it is WAITING, it leaves
			// the queue and becomes PAUED.
			holder.downloadControl.setOnClickListener(new View.OnClickListener(){
				public void onClick(View downloadControl) {
					if (ais.isDownloading()) {
						ais.stopDownload(AudioInputStream.PAUSED_STATE.PAUED);
						wakeUpOneDownloading();
					} else {
						if (ais.getPausedState() == AudioInputStream.PAUSED_STATE.PAUED) {
							if (getCurDownloading() == null) {
								ais.startDownload(new DownloadUpdater() {
									@Override
									public void onUpdate() {
										updateListView(view);
									}
									@Override
									public void onFinish() {
										wakeUpOneDownloading();
									}
								});
							} else {
								// holder.audioStream was set to ais in genView, so a is the same
								// stream as ais.
								final AudioInputStream a = ((ViewHolder) view.getTag()).audioStream;
								if (!waitQueue.contains(a)) {
									waitQueue.add(a);
								}
								ais.stopDownload(AudioInputStream.PAUSED_STATE.WAITING);
							}
						} else if (ais.getPausedState() == AudioInputStream.PAUSED_STATE.WAITING) {
							final AudioInputStream a = ((ViewHolder) view.getTag()).audioStream;
							waitQueue.remove(a);
							ais.stopDownload(AudioInputStream.PAUSED_STATE.PAUED);
						} else {
							Zlog.e("Should not get here");
						}
					}
					// Repaints after any branch so the button icon and state text match the new
					// state.
					updateListView(view);
				}});

			return view;
		}

		/**
		 * Position checks only log. The row always comes from fetchView, so the same cached View
		 * is returned for a position every time and is refreshed before use.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position < 0 || position > getCount()) {
				Zlog.e("Wrong position to getView");
			}
			AudioInputStream ais = audioInputStreams.get(position);
			View previousView = fetchView(ais);
			if (previousView != null) {
				updateListView(previousView);
			} else {
				previousView = genView(ais);
			}
			return previousView;
		}
	}

	/**
	 * Elapsed and remaining times treat meta.duration as minutes. For example, duration 30 with
	 * percent 0.25 gives round(30·60·0.25) = 450 s played and 1350 s remaining, and the seek bar
	 * shows 25.
	 */
	public void onPeriodicNotification(final AudioTrack track) {
		if (curPlayStream == null) {
			Zlog.e("curPlayStream is null");
			return;
		}
		AudioInputStream ais = curPlayStream;

		final float percent = ais.getApproxPlaybackProgress();
		final String alreadyPlayText = TimeFormatter.
							getReadableDurationBySecond(Math.round(ais.getMeta().duration * 60 * percent));
		final String toPlayText = "-" + TimeFormatter.
				getReadableDurationBySecond(Math.round(ais.getMeta().duration * 60 * (1-percent)));

		runOnUiThread(new Runnable(){
			public void run(){
				seekBar.setProgress(Math.round(percent * 100));
				alreadyPlayTV.setText(alreadyPlayText);
				toPlayTV.setText(toPlayText);
			}});
	}

	public void onMarkerReached(final AudioTrack arg) {
		// not used
	}

	/**
	 * Control buttons like play/pause, fast-forward, fast-rewind
	 */
	private void setupControlButton() {
		// When nothing is playing, it resumes curPlayStream, or after a reset it restarts
		// lastPlayStream; play ignores a null stream.
		playPauseBtn = (ImageView) this.findViewById(R.id.play_pause_btn);
		playPauseBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				if (playState == PLAY_STATE.PLAYING) {
					pause();
				} else {
					AudioInputStream toPlay = curPlayStream;
					if (toPlay == null) {
						toPlay = lastPlayStream;
					}
					play(toPlay);
				}
				myAudioLV.requestFocusFromTouch();
			}});

		fastForwardBtn = (ImageView) this.findViewById(R.id.fast_forward_btn);
		fastForwardBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				if (audio == null || curPlayStream == null) {
					Zlog.w("cannot fast forward");
					myAudioLV.requestFocusFromTouch();
					return;
				}
				if (playState == PLAY_STATE.PLAYING) {
					if (streaming()) {
						AudioInputStream curAis = curPlayStream;
						if (curAis != null) {
							// The skip is a third of the size per minute of duration, about 20
							// seconds' worth, matching the 20000 ms MediaPlayer step. For example,
							// size 6,000,000 and duration 10 give a skip of 200,000.
							float skip = (float) curAis.getMeta().size / curAis.getMeta().duration / 3.0f;
							curAis.skip((int) skip);
						}
					} else {
						int curTime = mp.getCurrentPosition();
						mp.seekTo(curTime + 20000);
					}
				}
				myAudioLV.requestFocusFromTouch();
			}});

		fastRewindBtn = (ImageView) this.findViewById(R.id.fast_rewind_btn);
		fastRewindBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				if (audio == null || curPlayStream == null) {
					Zlog.w("cannot fast rewind");
					myAudioLV.requestFocusFromTouch();
					return;
				}
				if (playState == PLAY_STATE.PLAYING) {
					if (streaming()) {
						AudioInputStream curAis = curPlayStream;
						if (curAis != null) {
							float skip = (float) curAis.getMeta().size / curAis.getMeta().duration / 3.0f;
							// The same 20-second amount, negated, moves the stream backwards.
							curAis.skip(-(int) skip);
						}
					} else {
						int curTime = mp.getCurrentPosition();
						mp.seekTo(curTime - 20000);
					}
				}
				myAudioLV.requestFocusFromTouch();
			}});
	}

	/**
	 * Get current downloading ais
	 * @return
	 */
	private AudioInputStream getCurDownloading() {
		// Returns the first stream that reports downloading, or null when none does.
		for (AudioInputStream ais : audioInputStreams) {
			if (ais.isDownloading()) {
				return ais; // ugly though
			}
		}
		return null;
	}

	/**
	 * Pause all download
	 */
	private void pauseAllOtherDownloading(final AudioInputStream curAis, final AudioInputStream.PAUSED_STATE state) {
		// The interrupted download goes to the head of waitQueue so it is the first to resume.
		// When it is the stream about to be played, play removes it from the queue right after and
		// starts it again itself.
		final AudioInputStream pl = getCurDownloading();
		Zlog.e(pl + " is downloading");
		if (pl != null) {
			// put it to line-up
			if (!waitQueue.contains(pl)) {
				waitQueue.add(0, pl); // leave it for the first
			}
			Zlog.e(pl + " is paused");
			pl.stopDownload(state);
			updateListView(adapter.fetchView(pl));
		}
	}

	/**
	 * Starts a download only when nothing is downloading. Its onFinish calls back in here, so
	 * queued streams download one after another until the queue is empty.
	 */
	private void wakeUpOneDownloading() {
		final AudioInputStream cur = getCurDownloading();
		if (cur != null) {
			Zlog.e("Try to wake up when " + cur + " is downloading");
		} else {
			if (!waitQueue.isEmpty()) {
				final AudioInputStream nextToDownload = waitQueue.poll();
				Zlog.i(nextToDownload + " has been wake up from queue");
				final View streamView = adapter.fetchView(nextToDownload);
				nextToDownload.startDownload(new DownloadUpdater() {
					@Override
					public void onUpdate() {
						updateListView(streamView);
					}
					@Override
					public void onFinish() {
						wakeUpOneDownloading();
					}
				});
			}
		}
	}

	/**
	 * Whether the current stream plays through the PlayTask rather than the MediaPlayer: it does
	 * until the task is cancelled, even once the stream's download has ended.
	 */
	private boolean streaming() {
		return playTask != null && !playTask.isCancelled;
	}

	/**
	 * STOP all playing
	 */
	private void stopAllPlaying() {
		// Stops both players and clears curPlayStream, but leaves playState and the wake lock
		// alone; the caller sets the next state.
		if (playTask != null) {
			playTask.cancel();
		}
		audio.pause();
		audio.flush();
		if (mp.isPlaying()) {
			mp.stop();
		}
		mp.reset();
		curPlayStream = null;
	}

	/**
	 * Play the AudioInputStream: use PlayTask to stream it
	 * if not downloaded, otherwise use MediaPlayer.
	 * @param ais
	 */
	private void play(final AudioInputStream ais) {
		if (ais == null) {
			Zlog.e("wrong play index");
			return;
		}

		// Tapping the stream that is already playing does nothing.
		if (playState == PLAY_STATE.PLAYING && curPlayStream == ais) {
			return;
		}

		if (wl != null && !wl.isHeld()) {
			wl.acquire();
		}

		// A paused stream resumes through its PlayTask even when its download has finished since.
		if (!ais.isDownloaded() || curPlayStream == ais && streaming()) {
			// The PlayTask path first pauses any other download so this stream's download gets the
			// single download slot.
			Zlog.i("NOT downloaded, play with playTask");

			// serialize downloading
			pauseAllOtherDownloading(ais, AudioInputStream.PAUSED_STATE.WAITING);
			// The stream itself must not stay queued, because it is about to download directly.
			waitQueue.remove(ais);

			if (playState == PLAY_STATE.RESET) {
				playState = PLAY_STATE.PLAYING;
				curPlayStream = ais;
				// Each start makes a new PlayTask. PlayThread runs posted tasks in order, so the
				// new one begins only after a cancelled predecessor leaves its loop.
				playTask = new PlayTask(ais);
				audio.play();
				playThread.runOnPlayTask(playTask);

				playPauseBtn.setImageResource(R.drawable.pause);
				Zlog.i("playState RESET -> PLAYING");
			} else if (playState == PLAY_STATE.PLAYING) {
				if (curPlayStream != ais) {
					// Note: play file at non-playing position
					if (curPlayStream != null) {
						refreshAudioList();
					} else {
						Zlog.e("null view to invalidate download state");
					}
					// stopAllPlaying cancels the old task and clears curPlayStream, so
					// curPlayStream is set again only after it.
					stopAllPlaying();
					curPlayStream = ais;
					playTask = new PlayTask(ais);
					audio.play();
					playThread.runOnPlayTask(playTask);
					playPauseBtn.setImageResource(R.drawable.pause);
				}
				Zlog.i("playState PLAYING -> PLAYING");
			} else if (playState == PLAY_STATE.STOPPED) {
				playState = PLAY_STATE.PLAYING;
				// For the same stream, the existing PlayTask is still looping, and it starts
				// feeding again once playState is PLAYING and the track plays.
				if (curPlayStream == ais) {
					audio.play();
				} else {
					// NOTE: same to PLAYING -> PLAYING
					stopAllPlaying();
					curPlayStream = ais;
					playTask = new PlayTask(ais);
					audio.play();
					playThread.runOnPlayTask(playTask);
				}
				playPauseBtn.setImageResource(R.drawable.pause);
				Zlog.i("playState STOPPED -> PLAYING");
			}

			View streamView = adapter.fetchView(ais);
			// Called on every start through this path. onUpdate repaints this stream's row, and
			// onFinish hands the download slot to the next queued stream.
			ais.startDownload(new DownloadUpdater() { // download if need
				@Override
				public void onUpdate() {
					updateListView(streamView);
				}
				@Override
				public void onFinish() {
					wakeUpOneDownloading();
				}
			});
			if (audio != null) {
				audio.setPositionNotificationPeriod(bufsize);
				// Re-registered with handler so position callbacks run on the UI thread.
				audio.setPlaybackPositionUpdateListener(this, handler);
			}
		} else {
			Zlog.i("Downloaded, play with MediaPlayer");

			if (playState == PLAY_STATE.RESET) {
				try {
					File f = new File(ais.getFile().getAbsolutePath());
					FileInputStream in = new FileInputStream(f);
					// The player holds its own copy of the descriptor.
					mp.setDataSource(in.getFD());
					// Closing the stream right after setDataSource relies on the player's own copy
					// of the descriptor.
					in.close();
					mp.prepare();
					mp.start();
					// playState changes only after prepare and start succeed; on an exception the
					// RESET branch stays RESET.
					playState = PLAY_STATE.PLAYING;
					curPlayStream = ais;
					playPauseBtn.setImageResource(R.drawable.pause);
					Zlog.i("playState RESET -> PLAYING");
				} catch (Exception e) {
					Zlog.e("Cannot play with mp : from reset");
					Zlog.e(e);
				}
			} else if (playState == PLAY_STATE.PLAYING) {
				if (curPlayStream != ais) {
					// Note: play file at non-playing position
					if (curPlayStream != null) {
						refreshAudioList();
					} else {
						Zlog.e("null view to invalidate download state");
					}
					try {
						stopAllPlaying();
						File f = new File(ais.getFile().getAbsolutePath());
						FileInputStream in = new FileInputStream(f);
						mp.setDataSource(in.getFD());
						in.close();
						mp.prepare();
						mp.start();
						curPlayStream = ais;
						playPauseBtn.setImageResource(R.drawable.pause);
						Zlog.i("playState PLAYING -> PLAYING");
					} catch (Exception e) {
						Zlog.e("Cannot play with mp : from playing");
						Zlog.e(e);
						// A failure after stopAllPlaying leaves nothing playing, so reset returns
						// the state to RESET.
						reset();
					}
				}
			} else if (playState == PLAY_STATE.STOPPED) {
				playState = PLAY_STATE.PLAYING;
				if (curPlayStream == ais) {
					mp.start();
					playPauseBtn.setImageResource(R.drawable.pause);
					Zlog.i("playState STOPPED -> PLAYING");
				} else {
					// NOTE: same with PLAYING -> PLAYING
					stopAllPlaying();
					try {
						File f = new File(ais.getFile().getAbsolutePath());
						FileInputStream in = new FileInputStream(f);
						mp.setDataSource(in.getFD());
						in.close();
						mp.prepare();
						mp.start();
						curPlayStream = ais;
						playPauseBtn.setImageResource(R.drawable.pause);
						Zlog.i("playState STOPPED -> PLAYING");
					} catch (Exception e) {
						Zlog.e("Cannot play with mp : from stopped");
						Zlog.e(e);
						reset();
					}
				}
			}
			// A new poller is posted after each MediaPlayer start. It runs behind whatever task
			// PlayThread is busy with and exits once the player stops playing.
			sbUpdateTask = new SeekBarUpdateTask();
			playThread.runOnPlayTask(sbUpdateTask);
		}
		adapter.notifyDataSetChanged();
		myAudioLV.requestFocusFromTouch();
	}

	/**
	 * May be called in non-UI thread
	 */
	private void refreshAudioList() {
		// Safe from any thread because the handler delivers message 0 on the UI thread, where the
		// list is refreshed.
		handler.sendMessage(handler.obtainMessage(0));
	}

	/**
	 * Only PLAYING changes state. Both players are paused because either one may be in use.
	 * Flushing drops PCM the track has not yet played, and a running PlayTask keeps looping
	 * without feeding until playState is PLAYING again.
	 */
	private void pause() {
		if (playState == PLAY_STATE.RESET) {
			Zlog.w("play not started to reset");
			return;
		}
		if (playState == PLAY_STATE.STOPPED) {
			Zlog.w("already stopped");
			return;
		}
		if (playState == PLAY_STATE.PLAYING) {
			if (audio != null) {
				audio.pause();
				audio.flush();
			}
			playState = PLAY_STATE.STOPPED;
			if (mp.isPlaying()) {
				try {
					mp.pause();
					Zlog.i("MediaPlayer paused");
				} catch (Exception e) {
					Zlog.e("MediaPlay has not been initialized when calling paused()");
				}
			}
			Zlog.i("playState PLAYING -> STOPPED");
		}
		playPauseBtn.setImageResource(R.drawable.play);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		myAudioLV.requestFocusFromTouch();
		if (wl != null && wl.isHeld()) {
			wl.release();
		}
	}

	/**
	 * Safe to call repeatedly: it returns at once when already RESET. The last stream is kept in
	 * lastPlayStream so the play button can restart it. UI updates go through runOnUiThread because
	 * it is also reached from the PlayTask and MediaPlayer completion callbacks.
	 */
	private void reset() {
		if (playState == PLAY_STATE.RESET) {
			return;
		}
		
		if (curPlayStream != null) {
			lastPlayStream = curPlayStream;
		}
		// Cancelling before the state changes lets the PlayTask leave its loop with -1, so it does
		// not call reset a second time.
		if (playTask != null) {
			playTask.cancel();
		}
		playState = PLAY_STATE.RESET;
		curPlayStream = null;
		audio.pause();
        audio.flush();
        // stop and reset are wrapped because MediaPlayer throws IllegalStateException when it
        // holds no data source.
        try {
			mp.stop();
			mp.reset();
		} catch (Exception e) {
			Zlog.e("MediaPlay has not been initialized when calling reset()");
		}
        runOnUiThread(new Runnable(){
			public void run(){
				alreadyPlayTV.setText(DEFAULT_TIME_TEXT);
				toPlayTV.setText(DEFAULT_TIME_TEXT);
				seekBar.setProgress(0);
				adapter.notifyDataSetChanged();
			}});
        
        if (wl != null && wl.isHeld()) {
			wl.release();
		}
	}

	/**
	 * Paints the download state first, then the play state. The current stream gets the
	 * highlighted background only while playing. Other rows, and the current one while paused, get
	 * the focus background only when they are toRemove.
	 */
	private void updateListView(final View view) {
		if (view == null) {
			Zlog.e("null view to update");
			return;
		}
		runOnUiThread(new Runnable(){
			public void run() {
				ViewHolder holder = (ViewHolder) view.getTag();

				final AudioInputStream ais = view2ais.get(view);
				if (ais == null) {
					Zlog.e("Cannot get ais by view");
					return;
				}
				// update download state
				if (ais.isDownloaded()) {
					holder.downloadProgressTV.setVisibility(View.INVISIBLE);
					holder.downloadState.setText(DOWNLOAD_COMPLETE);
					holder.downloadControl.setVisibility(View.INVISIBLE);
				} else {
					// Rounds the fraction to whole percent: 0.456 is shown as 46%.
					holder.downloadProgressTV.setText(
							Math.round(ais.getDownloadedPercent() * 100) + "%");
					if (ais.isDownloading()) {
						holder.downloadProgressTV.setVisibility(View.VISIBLE);
						holder.downloadState.setText(DOWNLOADING);
						holder.downloadControl.setImageResource(R.drawable.images11);
					} else {
						// A non-downloading stream that is not PAUED is treated as waiting in the
						// queue, with its progress hidden.
						if (ais.getPausedState() == AudioInputStream.PAUSED_STATE.PAUED) {
							holder.downloadProgressTV.setVisibility(View.VISIBLE);
							holder.downloadState.setText(DOWNLOAD_PAUSED);
							holder.downloadControl.setImageResource(R.drawable.images12);
						} else {
							holder.downloadProgressTV.setVisibility(View.INVISIBLE);
							holder.downloadState.setText(DOWNLOAD_WAITING);
							holder.downloadControl.setImageResource(R.drawable.images11);
						}
					}
				}
				if (curPlayStream == ais) {
					if (playState == PLAY_STATE.PLAYING) {
						holder.contentWrapper.setBackgroundResource(R.drawable.list_item_bg_down);
						holder.title.setTextColor(Color.WHITE);
						holder.downloadState.setTextColor(Color.WHITE);
						holder.downloadProgressTV.setTextColor(Color.WHITE);
						holder.playStateText.setTextColor(Color.WHITE);
						holder.playStateText.setText(PLAYING);
						holder.playStateText.setVisibility(View.VISIBLE);
						holder.downloadControl.setVisibility(View.INVISIBLE);
					} else { // not playing
						holder.contentWrapper.setBackgroundResource(toRemove == ais ? 
								R.drawable.listitem_focus_bg : R.drawable.list_item_bg_normal);
						holder.title.setTextColor(Color.BLACK);
						holder.downloadState.setTextColor(0xffafafaf);
						holder.downloadProgressTV.setTextColor(Color.RED);
						holder.playStateText.setTextColor(Color.BLACK);
						holder.playStateText.setText(PLAY_PAUSED);
						if (ais.isDownloaded()) {
							holder.playStateText.setVisibility(View.VISIBLE);
							holder.downloadControl.setVisibility(View.INVISIBLE);
						} else {
							holder.playStateText.setVisibility(View.INVISIBLE);
							holder.downloadControl.setVisibility(View.VISIBLE);
						}
					}
				} else { // not the current playing audio
					holder.contentWrapper.setBackgroundResource(toRemove == ais ? 
							R.drawable.listitem_focus_bg : R.drawable.list_item_bg_normal);
					holder.title.setTextColor(Color.BLACK);
					holder.downloadState.setTextColor(0xffafafaf);
					holder.downloadProgressTV.setTextColor(Color.RED);
					if (ais.isDownloaded()) {
						holder.playStateText.setVisibility(View.INVISIBLE);
						holder.downloadControl.setVisibility(View.INVISIBLE);
					} else {
						holder.playStateText.setVisibility(View.INVISIBLE);
						holder.downloadControl.setVisibility(View.VISIBLE);
					}
				}
				view.invalidate();
			}});
	}

	@Override
    public void onResume() {
        super.onResume();
        // onStop ends and nulls playThread, so a new one starts here; until its looper runs,
        // runOnPlayTask returns false.
        if (audio != null && playThread == null) {
    		playThread = new PlayThread();
    		playThread.start(); // may never ready
        }
    }
	
	@Override
	public void onPause() {
		super.onPause();
		// Releases the wake lock when the activity leaves the foreground, even while audio is
		// playing.
		if (audio != null && wl != null && wl.isHeld()) {
			wl.release();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (!sdcardOk) {
			return;
		}
		// reset runs before the thread ends so that the PlayTask is cancelled and the players are
		// stopped first.
		reset();
		
		if (playThread != null) {
			playThread.end();
			playThread = null;
		}
		// Every stream's download is stopped here, including those not downloading.
		for (AudioInputStream i : audioInputStreams) {
			// Marked PAUED rather than WAITING, and the queue emptied, so nothing resumes by itself
			// after the activity comes back.
			i.stopDownload(AudioInputStream.PAUSED_STATE.PAUED);
		}
		waitQueue.clear();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// onStop keeps the players and the files open for onResume; they go only here.
		if (audio != null) {
			audio.release();
		}
		if (mp != null) {
			mp.release();
		}
		for (AudioInputStream i : audioInputStreams) {
			i.close();
		}
	}

	/**
	 * Only user drags seek. For the MediaPlayer, a percent becomes milliseconds: duration 300000
	 * at 40 gives seekTo(120000). The stream path passes the percent itself. With nothing current,
	 * the bar and the times snap back to zero.
	 */
	public void onProgressChanged(final SeekBar seekBar, final int percent, final boolean fromUser) {
		if (fromUser) {
			if (curPlayStream != null) {
				if (!streaming()) {
					mp.seekTo(mp.getDuration() * percent / 100);
				} else {
					curPlayStream.seekTo(percent);
				}
			} else {
				seekBar.setProgress(0);
				alreadyPlayTV.setText(DEFAULT_TIME_TEXT);
				toPlayTV.setText(DEFAULT_TIME_TEXT);
			}
		}
	}
	public void onStartTrackingTouch(SeekBar arg0) {
		// not used
	}

	public void onStopTrackingTouch(SeekBar arg0) {
		// not used
	}

	class ViewHolder {
		RelativeLayout contentWrapper;
		LinearLayout textWrapper;
		TextView title;
		TextView downloadState;
		TextView downloadProgressTV;
		ImageView downloadControl;
		TextView playStateText;
		AudioInputStream audioStream;
	}

	class SeekBarUpdateTask implements Runnable {
		public void run() {
			// Loops once a second while the MediaPlayer plays. For example, cur 65000 and total
			// 260000 show 65 s played, −195 s remaining, and progress 25. An interrupt, such as
			// PlayThread.end, breaks the sleep and ends the loop.
			while (mp != null && mp.isPlaying()) {
				final float cur = mp.getCurrentPosition();
				final float total = mp.getDuration();
				final String alreadyPlayText = TimeFormatter
						.getReadableDurationBySecond(Math.round((cur / 1000)));
				final String toPlayText = "-"
						+ TimeFormatter
								.getReadableDurationBySecond(Math
										.round(((total - cur) / 1000)));
				runOnUiThread(new Runnable() {
					public void run() {
						seekBar.setProgress(Math.round(cur / total * 100));
						alreadyPlayTV.setText(alreadyPlayText);
						toPlayTV.setText(toPlayText);
					}
				});
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Zlog.e(e);
					break;
				}
			}
		}
	}

	/**
	 * Runs on PlayThread and feeds one stream into the AudioTrack until it is cancelled or feed
	 * returns a non-zero result.
	 */
	class PlayTask implements Runnable {

		private AudioInputStream ais;
		private volatile boolean isCancelled = false;

		public PlayTask(AudioInputStream ais) {
			this.ais = ais;
			if (this.ais == null) {
				Zlog.w("null AudioInputStream for PlayTask");
			}
		}

		public void cancel() {
			isCancelled = true;
		}

		public void run() {
			int rs = -1;
			if (ais != null) {
				// Called once before the loop; resetIfOver is defined on AudioInputStream.
				ais.resetIfOver();
				// loop of playing: keeps waiting while paused, until cancelled or feed ends
				while (true) {
					// While paused the loop neither feeds nor sleeps; it checks again at once
					// until the state is PLAYING or the task is cancelled.
					if (isCancelled) {
						rs = -1;
						break;
					}
					if (playState == PLAY_STATE.PLAYING) {
						rs = ais.feed(MyAudioUI.this);
						if (rs != 0) {
							break;
						}
					}
				}
			}
			// Only a feed result of 1 counts as completion and resets; a cancel gives -1, and any
			// other non-zero result only stops the task.
			if (rs == 1) { //completed
				Zlog.i("play task comes to end, reset");
				reset();
			} else {
				Zlog.i("play task interrupted, do not reset");
			}
			runOnUiThread(new Runnable(){
				public void run(){
					if (playState != PLAY_STATE.PLAYING) {
						playPauseBtn.setImageResource(R.drawable.play);
					}
				}});
			// A cancelled task leaves the lock to whoever cancelled it: reset releases it, and a
			// switch to another stream keeps it for that stream.
			if (!isCancelled && wl != null && wl.isHeld()) {
				wl.release();
			}
		}
	}
	
	/**
	 * Owns a looper that runs PlayTask and SeekBarUpdateTask one at a time, with
	 * PLAY_TASK_PRIORITY set before start.
	 */
	class PlayThread extends Thread {

		private Looper looper;
		private Handler playHandler;
		
		public PlayThread() {
			setPriority(PLAY_TASK_PRIORITY); // always play in high priority
			setName("PlayThread");
		}
		
		/**
		 * Whether to play on load is ready.
		 * @return
		 */
		public boolean isReady() {
			// looper is assigned after playHandler, so a true result also means runOnPlayTask can
			// post.
			return looper != null;
		}
		
		public boolean runOnPlayTask(Runnable runnable) {
			// Before the looper is ready the runnable is dropped and false is returned; the
			// callers in this class ignore the result.
			return playHandler == null ? false
					: playHandler.post(runnable);
		}

		@Override
		public void run() {
			Looper.prepare();
			playHandler = new Handler();
			looper = Looper.myLooper();
			Looper.loop();
		}
		
		/**
		 * Cancelling lets a running PlayTask leave its loop. quit then drops pending posts, and
		 * the interrupt ends a sleeping SeekBarUpdateTask.
		 */
		public void end() {
			if (playTask != null) {
				playTask.cancel();
			}
			if (looper != null) {
				looper.quit();
			}
			interrupt();
		}
	}

	public enum PLAY_STATE {
		RESET, PLAYING, STOPPED
	}

	/**
	 * Re-registers the position listener on handler for the new track, so its callbacks also
	 * arrive on the UI thread.
	 */
	@Override
	public void setAudio(AudioTrack audio, int bufsize) {
		this.audio = audio;
		this.bufsize = bufsize;
		audio.setPositionNotificationPeriod(bufsize);
		audio.setPlaybackPositionUpdateListener(this, handler);
	}

	@Override
	public AudioTrack getAudio() {
		return this.audio;
	}
}
