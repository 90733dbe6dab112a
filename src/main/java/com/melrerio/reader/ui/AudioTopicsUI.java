/*
 * Lists the audio topics behind the link passed in the intent, using the text extra as the title.
 * A background task loads a JSON object from the link and turns each entry of its data array into
 * an AudioMeta, using its url field as the base. It then hands the list to an adapter on the UI
 * thread. Tapping a row stores that item in the saved-audio database and opens the saved-audio
 * screen with its id to play, while each row's add button only stores it and reports the result in
 * a toast.
 */
package com.melrerio.reader.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrerio.reader.R;
import com.melrerio.reader.data.AudioMeta;
import com.melrerio.reader.db.MyAudioDB;
import com.melrerio.reader.util.JSONLoader;
import com.melrerio.reader.util.Zlog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AudioTopicsUI extends BaseUI {

	private ListView audioList;
	private AudioListAdapter adapter;
	/**
	 * Kept so the progress dialog's cancel listener can stop the running load.
	 */
	private RefreshTask refreshTask;
	private String link;
	/**
	 * One toast is reused so repeated messages replace each other; it is cancelled in onDestroy.
	 */
	private Toast toast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_topics);
		Intent intent = getIntent();
		String text = intent.getStringExtra("text");
		link = intent.getStringExtra("link");
		setTitle(text);
		audioList = (ListView) findViewById(R.id.audio_topics_list);
		refreshTask = new RefreshTask();
		// The link becomes params[0] in doInBackground.
		refreshTask.execute(link);
		audioList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				AudioMeta data = (AudioMeta) adapter.getItem(position);
				// A false result is only logged; the saved-audio screen still opens and is asked
				// to play this id.
				boolean rs = MyAudioDB.getInstance().add(data);
				if (!rs) {
					Zlog.e("add audio to my audio db failed");
				}
				Intent intent = new Intent(AudioTopicsUI.this, MyAudioUI.class);
				intent.putExtra(MyAudioUI.KEY_PLAY_ON_LOAD_ID, data.id);
				startActivity(intent);
			}
		});

	}

	private void setTitle(String title) {
		this.findViewById(R.id.title_logo).setVisibility(View.GONE);
		((TextView) this.findViewById(R.id.title)).setText(title);
		this.findViewById(R.id.title).setVisibility(View.VISIBLE);
		ImageButton btnBack = (ImageButton) findViewById(R.id.title_btn_left);
		btnBack.setImage(R.drawable.back_button);
		btnBack.setVisibility(View.VISIBLE);
		ImageButton myAudioBtn = ((ImageButton) findViewById(R.id.title_btn_right));
		myAudioBtn.setImage(R.drawable.mymusic_button);
		myAudioBtn.setVisibility(View.VISIBLE);

		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Opens the saved-audio screen without an id, so nothing is requested to play.
		myAudioBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AudioTopicsUI.this, MyAudioUI.class);
				startActivity(intent);
			}
		});
	}

	public void onDestroy() {
		super.onDestroy();
		if (toast != null) {
			toast.cancel();
		}
	}

	/**
	 * The first call creates a short toast, and later calls reuse it with the long duration. So
	 * the first add shows briefly, and the second stays longer.
	 */
	private void showToast(String content) {
		if (toast != null) {
			toast.setText(content);
			toast.setDuration(Toast.LENGTH_LONG);
		} else {
			toast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
		}
		toast.show();
	}

	class RefreshTask extends AsyncTask<String, Void, List<AudioMeta>> {
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(AudioTopicsUI.this, "",
					getString(R.string.load_data));
			// Cancelling the dialog cancels the task with interrupt and closes the screen;
			// onCancelled then dismisses the dialog in place of onPostExecute.
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					refreshTask.cancel(true);
					finish();
				}
			});
		}

		@Override
		protected List<AudioMeta> doInBackground(String... params) {
			List<AudioMeta> ret = new ArrayList<AudioMeta>();
			String link = params[0];
			// Any exception, such as a failed load or a missing data or url field, is logged and
			// the items parsed so far are returned. If entry 3 fails, entries 0 to 2 are shown, so
			// the list may be short or empty but is never null.
			try {
				JSONObject topicso = JSONLoader.loadObject(link);
				JSONArray topics = topicso.getJSONArray("data");
				String baseurl = topicso.getString("url");
				for (int i = 0; i < topics.length(); ++i) {
					JSONObject t = topics.getJSONObject(i);
					ret.add(AudioMeta.parseFromJson(baseurl, t));
				}
			} catch (Exception e) {
				Zlog.e(e);
			}
			return ret;
		}

		@Override
		protected void onPostExecute(List<AudioMeta> listData) {
			adapter = new AudioListAdapter(AudioTopicsUI.this, listData);
			audioList.setAdapter(adapter);

			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		@Override
		protected void onCancelled() {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			super.onCancelled();
		}
	}

	class AudioListAdapter extends BaseAdapter {
		class ViewHolder {
			TextView title;
			TextView audio_detail_info;
			ImageView addBtn;
		}

		private List<AudioMeta> data;
		private Context context;
		private LayoutInflater inflater;

		public AudioListAdapter(Context context, List<AudioMeta> list) {
			this.context = context;
			this.data = list;
			this.inflater = LayoutInflater.from(this.context);
		}

		@Override
		public int getCount() {
			return this.data.size();
		}

		@Override
		public Object getItem(int position) {
			Object o = null;
			// A position at or past the end gives null and a log entry.
			if (data.size() > position) {
				o = data.get(position);
			} else {
				Zlog.e("array index out of bounds", position, data.size());
			}
			return o;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			final AudioMeta data = (AudioMeta) getItem(position);
			// Without an item for this position, no row view is produced.
			if (data == null) {

				Zlog.e("null data to render");
				return null;
			}
			// A new row is inflated only when there is no recycled one; the holder keeps its child
			// views so lookups happen once per row.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.audio_topic_item, null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView
						.findViewById(R.id.audio_title);
				holder.audio_detail_info = (TextView) convertView
						.findViewById(R.id.audio_detail_info);
				holder.addBtn = (ImageView) convertView
						.findViewById(R.id.add_audio_btn);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.title.setText(data.title);
			holder.audio_detail_info.setText("主讲人:" + data.lecturer + " 时长:"
					+ data.readableDuration());
			// Rebound on every call because a recycled row would otherwise still act on the item
			// it showed before.
			holder.addBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					boolean rs = MyAudioDB.getInstance().add(data);
					// A true result shows a message that the item was added, and a false one says
					// it is already in the playlist.
					if (rs) {
						showToast("添加成功");
					} else {
						showToast("已添加到播放列表");
					}
				}
			});
			return convertView;
		}
	}
}
