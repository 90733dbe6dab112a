/*
 * Shows the course tab, a list of course names fetched as JSON, where each name opens that
 * course's topic list. onResume starts RefreshTask only while the list has no rows, so the fetch
 * runs on first display and again on each later resume until it succeeds. The task shows a
 * progress dialog, builds one map per course with its name and link in the background, and then
 * installs a CornerListViewAdapter. A failed fetch cancels the task, so onCancelled, not
 * onPostExecute, reports the error and closes the dialog.
 */
package com.melrerio.reader.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrerio.reader.R;
import com.melrerio.reader.adapter.CornerListViewAdapter;
import com.melrerio.reader.util.ConnectionUtil;
import com.melrerio.reader.util.JSONLoader;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 空中教室Tab
 */
public class TabAudioUI extends BaseTabUI {
	/** 课程列表 */
	private ListView audioList;

	/** 
	 * Called when starting up. 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_audio);
		setTitle();
		audioList = (ListView) findViewById(R.id.audio_list);
		// Stays hidden until RefreshTask has installed an adapter.
		audioList.setVisibility(View.GONE);
		
		// 点击课程列表项打开该课程的主题列表
		audioList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The item is one of the maps built by RefreshTask, keyed by "text" and "link".
				ListView parentView = (ListView) parent;
				@SuppressWarnings("unchecked")
				HashMap<String, String> map = (HashMap<String, String>) parentView
						.getItemAtPosition(position);
				String itemName = map.get("text");
				String link = map.get("link");
				Intent audioIntent = new Intent(TabAudioUI.this,
						AudioTopicsUI.class);
				audioIntent.putExtra("text", itemName);
				audioIntent.putExtra("link", link);
				startActivity(audioIntent);
			}
		});
	}

	/** 设置标题 */
	private void setTitle() {
		findViewById(R.id.title_logo).setVisibility(View.GONE);
		TextView header = (TextView) findViewById(R.id.title);
		header.setText("空中教室");
		header.setVisibility(View.VISIBLE);
		// The right-hand title button opens MyAudioUI.
		ImageButton myAudioBtn = (ImageButton) findViewById(R.id.title_btn_right);
		myAudioBtn.setVisibility(View.VISIBLE);
		myAudioBtn.setImage(R.drawable.mymusic_button);
		myAudioBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent audioIntent = new Intent(TabAudioUI.this,
						MyAudioUI.class);
				startActivity(audioIntent);
			}
		});
	}

	/* 
	 * Called after onCreate or onRestart 
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// A list with no adapter reports zero rows, so this is true until a fetch has succeeded.
		if (audioList.getCount() == 0) {
			if (ConnectionUtil.isAvailable(this))
				new RefreshTask().execute();
			else {
				audioList.setVisibility(View.GONE);
				Toast.makeText(this, R.string.cannot_connect_network,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	class RefreshTask extends AsyncTask<String, Void, List<Map<String, String>>> {
		ProgressDialog dialog;

		@Override
		protected List<Map<String, String>> doInBackground(String... params) {
			try {
				List<Map<String, String>> audioListData = new ArrayList<Map<String, String>>();
				// Expects a root object whose "audio" object holds a base "url" and a "data" array
				// of objects, each with a "name".
				JSONObject info = JSONLoader
						.loadObject("http://www.apps-portal.example/apps/palm/index.php")
						.getJSONObject("audio");
				String baseLink = info.getString("url");
				JSONArray audiolist = info.getJSONArray("data");
				for (int i = 0; i < audiolist.length(); i++) {
					JSONObject audioitem = audiolist.getJSONObject(i);
					HashMap<String, String> map = new HashMap<String, String>();
					String itemName = audioitem.getString("name");
					map.put("text", itemName);
					// The name is form-encoded into the query, e.g. base u and name A B give
					// u?forum=A+B.
					map.put("link", baseLink + "?forum="
							+ URLEncoder.encode(itemName));
					audioListData.add(map);
				}
				return audioListData;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Both failure kinds end here. Cancelling means onCancelled runs, and onPostExecute is
			// not called.
			cancel(true);
			return null;
		}

		@Override
		protected void onPostExecute(List<Map<String, String>> audioListData) {
			// A null list leaves the list hidden and without an adapter.
			if (audioListData != null) {
				BaseAdapter listAdapter = new CornerListViewAdapter(
						getApplicationContext(), audioListData,
						R.layout.corner_list_item, new String[] { "text" },
						new int[] { R.id.item_text });
				audioList.setAdapter(listAdapter);
				audioList.setVisibility(View.VISIBLE);
			}

			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		@Override
		protected void onPreExecute() {
			if (dialog == null || !dialog.isShowing()) {
				// ProgressDialog.show creates and displays the dialog in one call.
				dialog = ProgressDialog.show(TabAudioUI.this, "",
						getString(R.string.load_data));
			}
			dialog.setCancelable(true);
			// Dismissing the dialog with the back key cancels the task, which routes its end
			// through onCancelled.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					cancel(true);
				}
			});
		}

		@Override
		protected void onCancelled() {
			// The same toast appears whether the fetch failed or the user cancelled the dialog.
			Toast.makeText(getApplicationContext(), "加载数据失败",
					Toast.LENGTH_LONG).show();
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			super.onCancelled();
		}
	}
}
