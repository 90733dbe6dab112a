/*
 * Shows one Weibo account's page: a banner with its post and follower counts, avatar and follow
 * button, and a list of its posts with thumbnails and a "more" row. On start, LoadTask reads a
 * JSON cache when offline, and RefreshTask fetches the account and its latest posts when online;
 * "more" runs AppendTask. Loads run on background threads and send their list and banner changes
 * as messages to one handler, which alone changes the list and its visible count on the UI thread.
 * After each image pass, SaveTask writes the account and the first saveWeiboNum posts back to the
 * cache, and closing the page deletes this account's other thumbnails.
 */
package com.melrerio.reader.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrerio.reader.R;
import com.melrerio.reader.util.ConnectionUtil;
import com.melrerio.reader.util.ImageDownloader;
import com.melrerio.reader.util.ImageIOUtil;
import com.melrerio.reader.util.SimpleFileIOUtil;
import com.melrerio.reader.util.TimeFormatter;
import com.melrerio.reader.util.TitleFormatter;
import com.melrerio.reader.util.Zlog;
import com.melrerio.reader.weibo.WeiboConfig;
import com.melrerio.reader.weibo.WeiboCrawler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import weibo4j.model.Status;
import weibo4j.model.User;
import weibo4j.model.WeiboException;
import weibo4j.org.json.JSONArray;
import weibo4j.org.json.JSONException;
import weibo4j.org.json.JSONObject;

public class WeiboPageUI extends BaseUI {

	/**
	 * One dialog at a time: AppendTask, LoadTask and RefreshTask each replace it when they start
	 * and dismiss it when they finish or are cancelled.
	 */
	private ProgressDialog dialog;
	private RefreshTask refreshTask;
	private LoadTask loadTask;
	
	/**
	 * Thread of the current image pass; a new load interrupts it before it starts another pass.
	 */
	private Thread imageThread;
	private Handler handler;
	private int newWeibo;
	/**
	 * Follow state shown by the banner button: -1 is not following (follow image), 1 is following
	 * (unfollow image), and 0 is unknown (button hidden). It stays 0 until loadText checks online.
	 */
	private int hasFollow ;
	private enum LoadMode {
		REFRESH, APPEND,
	}
	/**
	 * Account shown; read from the cache's first entry or fetched once by RefreshTask, and read by
	 * the banner, the image pass and SaveTask.
	 */
	private User user;

	/**
	 * Posts held, in the order they were loaded, with appends at the end; this can be more than
	 * the list shows.
	 */
	private List<WeiboInfo>	mWeibos	= new ArrayList<WeiboInfo>();
	private WeiboAdapter	wa;
	private TextView		moreButton;
	private ListView		list;
	/**
	 * Step by which the visible count grows, and the count a cache load starts with.
	 */
	private final int		APPEND_NUM	= 20;
	/**
	 * Caps how many posts the adapter shows; see getCount.
	 */
	private int				currentSize	= 0;

	/**
	 * Handler message codes: redraw the banner, change the list, write the cache, and redraw one
	 * row's image.
	 */
	private final int		REFRESH_BANNER	= 0;
	private final int		REFRESH_LIST	= 1;
	private final int		SAVE_CACHE		= 2;
	private final int		UPDATE_ITEM_IMAGE		= 3;

	private String			weiboName;
	private String			weiboID;

	/**
	 * bitmapFile value for a post that has a thumbnail whose file is not on disk yet; null means
	 * the post has no thumbnail.
	 */
	private final String	IMAGE_WAITING	= "waiting";

	private AppendTask appendTask;
	private File cacheFile;
	
	/**
	 * Fills the title bar with the account name and binds the buttons: back closes the page,
	 * refresh starts a new RefreshTask, and the banner button runs followTask.
	 */
	private void setTitle() {

		ImageView logo = (ImageView) findViewById(R.id.title_logo);
		logo.setVisibility(View.GONE);

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(TitleFormatter.getProperTitle(weiboName));
		title.setVisibility(View.VISIBLE);

		ImageButton btnBack = (ImageButton) findViewById(R.id.title_btn_left);
		btnBack.setImage(R.drawable.back_button);
		btnBack.setVisibility(View.VISIBLE);
		ImageButton btnRefresh = (ImageButton) findViewById(R.id.title_btn_right);
		btnRefresh.setImage(R.drawable.refresh_icon);
		btnRefresh.setVisibility(View.VISIBLE);

		// bind click events to images
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				refreshTask = new RefreshTask();
				refreshTask.execute();
			}
		});
		
		// follow/unfollow button
		ImageView iv = (ImageView) findViewById(R.id.page_weibo_banner_gz);
		iv.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				
				new followTask().execute();
			}
		});
				
	}
	/**
	 * Follows the account when hasFollow is -1 and otherwise unfollows it, off the UI thread; the
	 * crawler's result is 0 on success.
	 */
	class followTask extends AsyncTask<Void, Void, Integer> {

		
		@Override
		protected Integer doInBackground(Void... arg0) {
			// get 0 mean successful
			// else means failed
			int res;	
			if (hasFollow == -1)
			{
				 res = WeiboCrawler.followUser(weiboID);	
			}
			else
			{
				res = WeiboCrawler.destroyFollowUser(weiboID);
			}
			
			return res;
		}

		/**
		 * On success, negating hasFollow flips it between -1 and 1, so the banner redraw shows the
		 * other button. A 403 result is reported as already being in that state, and hasFollow is
		 * kept.
		 */
		public void onPostExecute(Integer u) {
			String key;
			if (hasFollow == -1)
				key = "关注 ";
			else
				key = "取消关注 ";
			if (u==0)
			{				
				Toast.makeText(getApplicationContext(), key + weiboName
						+ " 成功", Toast.LENGTH_SHORT).show();
				hasFollow=-hasFollow;
			}
				
			else if(u==403)
				Toast.makeText(getApplicationContext(), "您已经"+key+"此微博", Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(getApplicationContext(), key+"失败", Toast.LENGTH_SHORT).show();
			Message finishLoadUser = new Message();
			finishLoadUser.what = REFRESH_BANNER;
			handler.sendMessage(finishLoadUser);
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setupWeiboUI();
	}

	/**
	 * The starting intent must carry the account name under "text". The ID looked up from that
	 * name names both the cache file and the thumbnail files.
	 */
	private void setupWeiboUI() {

		setContentView(R.layout.page_weibo);

		wa = new WeiboAdapter();

		weiboName = this.getIntent().getExtras().getString("text");
		weiboID = WeiboConfig.getInstance().getUserIdByName(weiboName);
		
		setTitle();

		// The cache directory is created if it is missing, so SaveTask can write cacheFile into
		// it.
		File storeDir = new File(WeiboConfig.weiboJsonDir);
		if (!storeDir.exists()) {
			storeDir.mkdirs();
		}
		cacheFile = new File(storeDir, weiboID);
		

		list = (ListView) findViewById(R.id.page_weibo_list);
		list.setAdapter(wa);
		// One shared view, always the list's last row; pressing it runs AppendTask.
		moreButton = new TextView(this);
		moreButton.setText("更多");
		moreButton.setTextSize(24);
		moreButton.setPadding(0, 20, 0, 20);
		moreButton.setGravity(Gravity.CENTER);
		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				appendTask = new AppendTask();
	    		appendTask.execute();
			}
		});

		// Runs on the UI thread. Background loads reach mWeibos, currentSize and the views only
		// through these messages.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case REFRESH_BANNER:
					// Needs user to be set. The avatar comes from the profile file that
					// ImageLoader writes, with a placeholder until that file exists.
					TextView banner_weibo = (TextView) findViewById(R.id.page_weibo_banner_weibo_tv);
					banner_weibo.setText("Weibo : " + user.getStatusesCount());
					TextView banner_follower = (TextView) findViewById(R.id.page_weibo_banner_follower_tv);
					banner_follower.setText("Follower : " + user.getFollowersCount());
					String fileName = "profile_" + user.getId();
					File file = new File(WeiboConfig.weiboImageDir, fileName);
					ImageView banner_avatar = (ImageView) findViewById(R.id.page_weibo_banner_iv);
					if (file.exists()) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
						banner_avatar.setImageBitmap(bm);

					} else {
						banner_avatar.setImageResource(R.drawable.notfound84);
					}
					banner_avatar.invalidate();
					ImageView iv = (ImageView) findViewById(R.id.page_weibo_banner_gz);
					// Because 0 hides the button, no follow request can start before the state is
					// known.
					switch(hasFollow){
						case -1:							
							iv.setImageResource(R.drawable.gz_button);
							iv.setVisibility(View.VISIBLE);
							break;
						case 0:
							iv.setVisibility(View.GONE);
							break;
						case 1:
							iv.setImageResource(R.drawable.qxgz_button);
							iv.setVisibility(View.VISIBLE);
							break;
					}
					break;
				case REFRESH_LIST:
					// The list and the visible count change only here, on the UI thread, as the
					// adapter is told: obj holds the items loaded, arg1 is 1 when they replace the
					// list, and arg2 is what the visible count grows by.
					if (msg.arg1 == 1) {
						mWeibos.clear();
						// Example: a refresh clears the list, sets the count to showWeiboNum and
						// adds 0. A cache load appends with arg1 0, so the count stays at the 20
						// set at start.
						currentSize = WeiboConfig.showWeiboNum;
					}
					if (msg.obj != null)
						mWeibos.addAll((List<WeiboInfo>) msg.obj);
					currentSize += msg.arg2;
					wa.notifyDataSetChanged();
					break;
				case SAVE_CACHE:
					// Sent at the end of each image pass, so the cache records the image paths the
					// pass has just found.
					new SaveTask().execute();
					break;
				case UPDATE_ITEM_IMAGE:
					// obj is an item of the image pass; an item no longer listed has index -1. Only
					// rows currently on screen have a child view, and getChildAt counts from the
					// first visible row, so the index is shifted by that amount.
					int index = mWeibos.indexOf(msg.obj);
					String bitmapFile = ((WeiboInfo) msg.obj).bitmapFile;
					// The waiting marker is no file: such a row keeps the placeholder getView gave it.
					if (index >= list.getFirstVisiblePosition() && index <= list.getLastVisiblePosition()
							&& !bitmapFile.equals(IMAGE_WAITING))
					{
						// execute only when the msg comes from valid view
						loadImageForView(((ImageView) list.getChildAt(index-list.getFirstVisiblePosition()).findViewById(R.id.image)), bitmapFile);
					}
					break;
				}
			}
		};

		// Set before either task, so a cache load shows at most APPEND_NUM posts; a refresh resets
		// the count to showWeiboNum.
		currentSize = APPEND_NUM;
		if (!ConnectionUtil.isAvailable(this)) {
			loadTask = new LoadTask();
			loadTask.execute();
		} else {
			refreshTask = new RefreshTask();
			refreshTask.execute();
		}
	}

	@Override
	public void onStop() {
		// Image files of items past the first saveWeiboNum are removed when the page closes,
		// because only that many items are written back to the cache. A page that is only
		// covered keeps them for its rows.
		for (int i = WeiboConfig.saveWeiboNum; isFinishing() && i < mWeibos.size(); ++ i)
		{
			WeiboInfo toRm = mWeibos.get(i);
			if (toRm.bitmapFile != null)
			{
				File bitmapToRm = new File(toRm.bitmapFile);
				bitmapToRm.delete();
			}
		}
		super.onStop();
	}


	/**
	 * Called when a progress dialog is cancelled. It cancels every load task started so far,
	 * interrupting its thread, and then closes the page.
	 */
	private void cancelQuit()
	{
		if (loadTask != null)
			loadTask.cancel(true);
		if (refreshTask != null)
			refreshTask.cancel(true);
		if (appendTask != null)
			appendTask.cancel(true);
		finish();
	}
	/**
	 * Reads the file that SaveTask writes: a JSON array whose entry 0 is the account and whose
	 * later entries are posts. It runs on LoadTask's thread, so the banner and list change through
	 * messages. With no cache file the page stays empty.
	 */
	private void loadCache() {

		
		
		if (cacheFile.exists()) {
			try {
				String jsonStr = SimpleFileIOUtil.fileToString(cacheFile, "utf-8");
				JSONArray jArray = new JSONArray(jsonStr);
				user = new User(jArray.getJSONObject(0));
				Message msg = new Message();
				msg.what = REFRESH_BANNER;
				handler.sendMessage(msg);
				// Any parse error stops the loop before the items reach the list. An item whose
				// status could not be read is left out, since its row shows that status.
				List<WeiboInfo> loaded = new ArrayList<WeiboInfo>();
				for (int i = 1; i < jArray.length(); ++i) {
					WeiboInfo w = new WeiboInfo(jArray.getJSONObject(i));
					if (w.st != null)
						loaded.add(w);
				}
				// The logged count includes the account entry.
				Zlog.i("load " + jArray.length() + " from catch");
				Message msg1 = new Message();
				msg1.what = REFRESH_LIST;
				msg1.obj = loaded;
				handler.sendMessage(msg1);	
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (WeiboException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Interrupts a running image pass, which stops between posts, then loads the text, then starts
	 * a new pass over the updated list.
	 */
	private void refresh() {
		if (imageThread != null && imageThread.isAlive()) {
			imageThread.interrupt();
		}
		loadText(LoadMode.REFRESH);
		loadImages();
	}

	/**
	 * Same order as refresh, with an append in place of the replacement.
	 */
	private void appendOnTail() {

		if (imageThread != null && imageThread.isAlive()) {
			imageThread.interrupt();
		}
		loadText(LoadMode.APPEND);
		loadImages();
	}

	/**
	 * Decodes the file with default options, at its full size, on each call. A null view is logged
	 * and skipped.
	 */
	private void loadImageForView(ImageView iv, String bitmap) {
		if(iv == null)
		{
			Zlog.e("null imageview");
			return;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap bm = BitmapFactory.decodeFile(bitmap, options);
		iv.setImageBitmap(bm);
		iv.invalidate();
	}

	/**
	 * Runs on a task's background thread and blocks on network calls. A refresh while offline
	 * takes the last branch: a failure toast, then the page closes.
	 */
	public void loadText(LoadMode mode) {
		// Offline, "more" still shows the items held; the follow state is checked online only.
		if (mode == LoadMode.APPEND || ConnectionUtil.isAvailable(this)) {
			// check following
			if (ConnectionUtil.isAvailable(this)) {
				try {
					// A failed check is logged and leaves hasFollow as it was.
					if(WeiboCrawler.isFollowing(weiboID))
						hasFollow = 1;
					else
						hasFollow = -1;
				} catch (Exception e) {
					Zlog.e(e);				
				}
			}
			
			// The banner is redrawn before the posts load, so the follow button reflects the check
			// just made.
			Message finishLoadUser = new Message();
			finishLoadUser.what = REFRESH_BANNER;
			handler.sendMessage(finishLoadUser);
			// get text
			List<Status> statuses;
			if (mode == LoadMode.REFRESH) {
				// refresh
				if (ConnectionUtil.isAvailable(this)) {
					statuses = WeiboCrawler.getWeiboByUser(weiboName, -1, -1, WeiboConfig.showWeiboNum);
					if (statuses != null) {
						newWeibo = statuses.size();
						Zlog.i("get " + newWeibo + " new weibo");

						// A refresh replaces the whole list and resets the visible count to
						// showWeiboNum (arg1 1).
						List<WeiboInfo> loaded = new ArrayList<WeiboInfo>();
						for (int i = 0; i < newWeibo; ++i) {
							Status status = statuses.get(i);
							WeiboInfo w = new WeiboInfo(status);
							loaded.add(w);
						}
						Message msg = new Message();
						msg.what = REFRESH_LIST;
						msg.obj = loaded;
						msg.arg1 = 1;
						handler.sendMessage(msg);
					}
				} else {
					dialog.dismiss();
				}
			} else {
				// append
				if (currentSize + APPEND_NUM < mWeibos.size()) {
					// load from cache
					Message msg = new Message();
					// Held posts are revealed without a fetch. Example: 20 shown and 50 held gives
					// 40 < 50, so the count grows to 40. Next time 60 is not below 50, so older
					// posts are fetched.
					msg.what = REFRESH_LIST;
					msg.arg2 = APPEND_NUM;
					handler.sendMessage(msg);
				} else {
					// load from net
					if (ConnectionUtil.isAvailable(this)) {
						// lastId is the last held post's ID minus one (1000 gives 999), or -1 when
						// nothing is held.
						long lastId = -1;
						if (mWeibos.size() != 0) {
							WeiboInfo latestCachedWeibo = mWeibos.get(mWeibos.size() - 1);
							lastId = Long.valueOf(latestCachedWeibo.st.getId()) - 1;
						}
						statuses = WeiboCrawler.getWeiboByUser(weiboName, -1, lastId, APPEND_NUM);
						if (statuses != null) {
							newWeibo = statuses.size();
							Zlog.i("get " + newWeibo + " new weibo");
							List<WeiboInfo> loaded = new ArrayList<WeiboInfo>();
							for (int i = 0; i < newWeibo; ++i) {
								Status status = statuses.get(i);
								WeiboInfo w = new WeiboInfo(status);
								loaded.add(w);
							}
							Message msg = new Message();
							msg.what = REFRESH_LIST;
							msg.obj = loaded;
							// The count grows by the number of posts that arrived: 40 shown plus
							// 20 fetched gives 60.
							msg.arg2 = newWeibo;
							handler.sendMessage(msg);
						}
					} else {
						dialog.dismiss();
					}
				}

			}
		} else {

			// no connection
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(WeiboPageUI.this, "登录微博失败，请重试", Toast.LENGTH_LONG).show();
				}
			});
			// The toast goes through runOnUiThread because this code runs on a background thread.
			finish();

		}
	}
	
	public void loadImages() {
		// The pass starts on the UI thread, after the list changes sent there before it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The caller has already interrupted the previous pass; this replaces the
				// reference with the new one.
				imageThread = new Thread(new ImageLoader());
				imageThread.start();
			}
		});
	}

	/**
	 * Keeps only the thumbnails of the posts that SaveTask keeps in the cache. Example: with 45
	 * posts and saveWeiboNum 30, the paths of posts 0 to 29 are kept and this account's other
	 * thumbnails are deleted.
	 */
	@Override
	public void onDestroy()
	{
		HashSet<String> imgToCache = new HashSet<String>();
		int saveCount;
		if (WeiboConfig.saveWeiboNum < mWeibos.size())
			saveCount = WeiboConfig.saveWeiboNum;
		else
			saveCount = mWeibos.size();
		for (int i = 0; i < saveCount; ++ i)
			imgToCache.add(mWeibos.get(i).bitmapFile);
		
		// imgToCache done
		
		File storeDir = new File(WeiboConfig.weiboImageDir);
		// listFiles gives null when the directory is missing or unreadable, and nothing is deleted
		// then.
		File[] images = storeDir.listFiles();
		if (images != null)
		{
			for (File img : images)
			{
				// Only this account's thumbnails start with weiboID and "_". Profile images start
				// with "profile_", so they are never removed here. Thumbnails belonging to the
				// first saveWeiboNum items are kept.
				if (img.getName().startsWith(weiboID + "_"))
				{
					// weibo images that are not cached get deleted
					if (!imgToCache.contains(img.getAbsolutePath()))
						img.delete();
				}
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on imageThread. It saves the account avatar, redraws the banner, then saves each post's
	 * thumbnail and asks the handler to redraw its row, and finally asks for the cache to be
	 * written. Files already on disk are not downloaded again, and offline a missing file leaves
	 * the waiting marker.
	 */
	public class ImageLoader implements Runnable {
		/** The items listed when the pass is made, on the UI thread; later changes leave it alone. */
		private final List<WeiboInfo> items = new ArrayList<WeiboInfo>(mWeibos);

		@Override
		public void run() {
			File storeDir = new File(WeiboConfig.weiboImageDir);
			if (!storeDir.exists()) {
				storeDir.mkdirs();
			}
			// Needs user to be set. The avatar file is named by the account ID, so later passes
			// find it and skip the download.
			String picUrl = user.getProfileImageURL().toString();
			String fileName = "profile_" + user.getId();
			File file = new File(storeDir, fileName);
			if (!file.exists() && ConnectionUtil.isAvailable(WeiboPageUI.this)) {
				Bitmap bm = ImageDownloader.getBitmapFromUrl(picUrl);
				ImageIOUtil.saveImageToFile(file, bm, false);
			}
			Message finishLoadUser = new Message();
			finishLoadUser.what = REFRESH_BANNER; // reset the banner when load
													// user finished
			handler.sendMessage(finishLoadUser);
			for (WeiboInfo wd : items) {
				// An interrupted pass stops; the pass started after it covers the list.
				if (Thread.currentThread().isInterrupted())
					return;
				if (wd.st.getThumbnailPic() != null && wd.st.getThumbnailPic().length() > 0) {
					picUrl = wd.st.getThumbnailPic();
					// The file name is the account ID, "_" and the URL's last path part;
					// ".../abc.jpg" gives weiboID + "_abc.jpg". onDestroy matches on that prefix.
					fileName = picUrl.substring(picUrl.lastIndexOf("/") + 1);
					file = new File(storeDir, weiboID + "_" + fileName);
					if (!file.exists() && ConnectionUtil.isAvailable(WeiboPageUI.this)) {
						Bitmap bm = ImageDownloader.getBitmapFromUrl(picUrl);
						ImageIOUtil.saveImageToFile(file, bm, false);
					}
					// Set on the shared item before the message is sent, so the handler and
					// getView read the new path.
					wd.bitmapFile = file.exists() ? file.getAbsolutePath() : IMAGE_WAITING;
					Message msg = new Message();
					msg.what = UPDATE_ITEM_IMAGE;
					msg.obj = wd;
					handler.sendMessage(msg);
				}
				// else no image to process
			}
			Message loadImageFinish = new Message();
			loadImageFinish.what = SAVE_CACHE;
			handler.sendMessage(loadImageFinish);
		}
	}

	/**
	 * Writes the layout that loadCache reads: entry 0 is the account, followed by the first
	 * saveWeiboNum posts, or all of them if there are fewer. Example: 45 posts with a limit of 30
	 * gives 31 entries. A write error is only printed.
	 */
	class SaveTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			JSONArray jArray = new JSONArray();
			jArray.put(user.toJson());
			int saveCount;
			if (WeiboConfig.saveWeiboNum < mWeibos.size())
				saveCount = WeiboConfig.saveWeiboNum;
			else
				saveCount = mWeibos.size();
			for (int i = 0; i < saveCount; ++i) {
				jArray.put(mWeibos.get(i).toJson());
			}
			try {
				SimpleFileIOUtil.stringToFile(jArray.toString(), cacheFile, "utf-8");
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	
	/**
	 * Shows a cancellable progress dialog, stops the image pass, then appends on a background
	 * thread; cancelling the dialog closes the page.
	 */
	class AppendTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		public void onPreExecute() {
			dialog = ProgressDialog.show(WeiboPageUI.this, "", getString(R.string.load_data));
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface arg0) {
					cancelQuit();
				}
			});
			if (imageThread != null)
				imageThread.interrupt();
		}
		
		@Override
		public Void doInBackground(Void... params) {
			appendOnTail();
			return null;
		}
		
		@Override
		public void onPostExecute(Void v) {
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
	
	/**
	 * Reads the cache behind a progress dialog on an offline start. No image pass follows, so
	 * thumbnails come only from the paths stored in the cache.
	 */
	class LoadTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		public void onPreExecute() {
			dialog = ProgressDialog.show(WeiboPageUI.this, "", getString(R.string.load_data));
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface arg0) {
					cancelQuit();
				}
			});
		}
		
		@Override
		public Void doInBackground(Void... params) {
			loadCache();
			return null;
		}
		
		@Override
		public void onPostExecute(Void v) {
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
	
	/**
	 * Used on an online start and by the refresh button. It fetches the account only once, then
	 * refreshes. Result 1 means the account could not be fetched; the page then shows a failure
	 * toast and closes.
	 */
	class RefreshTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		public void onPreExecute() {
			dialog = ProgressDialog.show(WeiboPageUI.this, "", getString(R.string.load_data));
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface arg0) {
					cancelQuit();
				}
			});
			if (imageThread != null)
				imageThread.interrupt();
		}
		
		@Override
		public Integer doInBackground(Void... params) {
			if (user == null) {
				user = WeiboCrawler.getUser(weiboName);
				if (user == null) {
					return 1;
				}
			}
			refresh();
			return 0;
		}
		
		@Override
		public void onPostExecute(Integer v) {
			if (dialog != null && dialog.isShowing()) {
    			dialog.dismiss();
    		}
			if (v == 1)
			{
				Toast.makeText(WeiboPageUI.this, "登录微博失败，请重试", Toast.LENGTH_LONG).show();
				finish();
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
	// one item on the weibo list
	public class WeiboInfo {
		/**
		 * Null when the JSON constructor could not read the status; loadCache drops such items.
		 */
		Status st;
		/**
		 * Null when there is no thumbnail, otherwise the waiting marker or an absolute file path.
		 */
		String bitmapFile;

		/**
		 * Posts with a non-empty thumbnail URL start with the waiting marker, which getView shows
		 * as a placeholder.
		 */
		WeiboInfo(Status status) {
			st = status;
			if (status.getThumbnailPic() != null && status.getThumbnailPic().length() > 0) {
				bitmapFile = IMAGE_WAITING;
			} else {
				bitmapFile = null;
			}
		}

		/**
		 * Reads an entry written by toJson. Any failure is logged; st stays null if the status
		 * could not be read.
		 */
		WeiboInfo(JSONObject json) {
			try {
				st = new Status(json.getJSONObject("status"));
				bitmapFile = json.getString("bitmap_file");
			} catch (WeiboException e) {
				Zlog.e(e);
			} catch (JSONException e) {
				Zlog.e(e);
			} catch (Exception e) {
				Zlog.e(e);
			}
		}

		/**
		 * Writes the keys "status" and "bitmap_file" that the JSON constructor reads. Errors are
		 * logged and whatever was built is returned.
		 */
		JSONObject toJson() {
			JSONObject json = new JSONObject();
			try {
				json.put("status", st.toJson());
				json.put("bitmap_file", bitmapFile);
			} catch (Exception e) {
				Zlog.e(e);
			}
			return json;
		}
	}

	/**
	 * Rows are the first currentSize posts, capped at the number held, followed by the "more" row.
	 * Example: 50 held with a count of 20 gives 21 rows. An empty list shows no rows, not even
	 * "more".
	 */
	public class WeiboAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			if (mWeibos.size() == 0) {
				return 0;
			} else {
				return Math.min(mWeibos.size() + 1, currentSize + 1);
			}
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view;
			// The last row is always the shared moreButton.
			if (position == getCount() - 1) {
				view = moreButton;
			} else {
				LinearLayout layout;
				// moreButton can come back as convertView. It is not a row layout, so a new row is
				// inflated for it.
				if (convertView == null || convertView.equals(moreButton)) {
					layout = (LinearLayout) LayoutInflater.from(WeiboPageUI.this)
							.inflate(R.layout.status_list_item, null);
					view = layout;
				} else {
					layout = (LinearLayout) convertView;
					view = layout;
				}
				try {
					// The user part of the row is hidden, since every row belongs to this account.
					layout.findViewById(R.id.user).setVisibility(View.GONE);
					final WeiboInfo wi = mWeibos.get(position);
					if (wi.st == null) {
						Zlog.e("st null");
					}

					Date createDate = wi.st.getCreatedAt();
					final String timeText = TimeFormatter.getTimeDescription(createDate);
					TextView createdTimeView = ((TextView) layout.findViewById(R.id.time));
					createdTimeView.setText(timeText);

					((TextView) layout.findViewById(R.id.text)).setText(wi.st.getText());
					ImageView status_image = ((ImageView) layout.findViewById(R.id.image));

					// The placeholder is shown while the waiting marker is set or the file is
					// gone, for example after onDestroy deleted it. UPDATE_ITEM_IMAGE later fills
					// the rows that are on screen.
					if (wi.bitmapFile != null && wi.bitmapFile.length() > 0) {
						if (wi.bitmapFile.equals(IMAGE_WAITING) || !(new File(wi.bitmapFile).exists())) {
							// yet to load
							status_image.setImageResource(R.drawable.notfound84);
						} else {
							loadImageForView(status_image, wi.bitmapFile);
							Zlog.i("loading " + wi.bitmapFile);
						}
						status_image.setVisibility(View.VISIBLE);
						status_image.invalidate();

						// Tapping the image opens ImageUI with the original picture's URL.
						status_image.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								Intent intent = new Intent(WeiboPageUI.this, ImageUI.class);
								intent.putExtra("url", wi.st.getOriginalPic());
								startActivity(intent);
							}
						});
					} else {
						status_image.setVisibility(View.GONE);
					}

					if (wi.st.getRetweetedStatus() != null) {
						layout.findViewById(R.id.layout_in_retweet).setVisibility(View.VISIBLE);
						((TextView) layout.findViewById(R.id.text_in_retweet)).setText(wi.st.getRetweetedStatus()
								.getText());
					} else {
						layout.findViewById(R.id.layout_in_retweet).setVisibility(View.GONE);
					}

					final String countText = "转发:" + wi.st.getRepostsCount() + " | 评论:" + wi.st.getCommentsCount();

					((TextView) layout.findViewById(R.id.num_of_comment)).setText(countText);

					// Tapping the row opens StatusUI with the post's counts, text, image URLs,
					// time, ID and retweet text, which is empty when there is no retweet.
					layout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {

							Intent intent = new Intent(WeiboPageUI.this, StatusUI.class);
							intent.putExtra("count", countText);
							intent.putExtra("text", wi.st.getText());
							intent.putExtra("mid_image", wi.st.getBmiddlePic());
							intent.putExtra("ori_image", wi.st.getOriginalPic());
							intent.putExtra("time", timeText);
							intent.putExtra("id", wi.st.getId());
							intent.putExtra("rt_text", wi.st.getRetweetedStatus() == null ? ""
									: wi.st.getRetweetedStatus().getText());
							startActivity(intent);
						}
					});
				} catch (Exception e) {
					// A failure while filling the row is logged, and the row is returned as it
					// stands.
					Zlog.e("Error in getView");
				}
			}
			return view;
		}
	}

}
