/*
 * Offers two downloadable apps. Tapping one shows a dialog with its description, and confirming
 * starts a DownloadTask that saves the package into the download folder on external storage and
 * then opens it with the package installer. The task's progress dialog is built in onPreExecute
 * but only shown by the first progress update, because that is when the content length is known.
 * Cancelling the dialog cancels the task, and the download loop checks for this after every read.
 */
package com.melrerio.reader.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.melrerio.reader.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SwuAppsUI extends BaseUI {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_more_apps);
		// Called after setContentView because it looks up the title views in that layout.
		setTitle();

		View.OnClickListener onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// One listener serves both entries and dispatches on the view id; any other id
				// does nothing.
				switch (v.getId()) {
				case R.id.app1: {
					showDownloadDialog(
							"星辰GMAT黄历",
							"查询考位信息，预测换库风险，星辰GMAT考位全能查询器帮你一键搞定所有考位问题。",
							"https://www.apps-portal.example/mdl/gmat.apk");
					break;
				}
				case R.id.app2: {
					showDownloadDialog(
							"星辰查考位",
							"随时查询iBT考位信息，让抢考位、制定考试计划、了解最及时的考位信息变得更加便捷。",
							"https://www.apps-portal.example/mdl/ibt.apk");
					break;
				}
				}
			}
		};
		findViewById(R.id.app1).setOnClickListener(onClickListener);
		findViewById(R.id.app2).setOnClickListener(onClickListener);
	}

	private void setTitle() {
		findViewById(R.id.title_logo).setVisibility(View.GONE);
		((TextView) findViewById(R.id.title)).setText("星辰应用");
		findViewById(R.id.title).setVisibility(View.VISIBLE);
		ImageButton back = (ImageButton) findViewById(R.id.title_btn_left);
		back.setImage(R.drawable.back_button);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void showDownloadDialog(String title, String message,
			final String website) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton("下载安装", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Each confirmation creates a new task, since an AsyncTask instance can
						// run only once.
						new DownloadTask().execute(website);
					}
				}).setNegativeButton("以后再说", null).show();
	}

	class DownloadTask extends AsyncTask<String, Integer, Void> {
		ProgressDialog mpDialog;
		String appName;
		String website;

		@Override
		public void onPreExecute() {
			mpDialog = new ProgressDialog(SwuAppsUI.this);
			mpDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mpDialog.setTitle("正在下载");
			mpDialog.setProgress(0);
			mpDialog.setIndeterminate(false);
			// The Cancel button and the back key both cancel the task with interruption. The loop
			// in doInBackground then notices the cancellation on its next read.
			mpDialog.setCancelable(true);
			mpDialog.setButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					cancel(true);
				}
			});
			mpDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});
		}

		@Override
		public Void doInBackground(String... params) {
			HttpURLConnection urlConnection = null;
			FileOutputStream fos = null;
			InputStream is = null;
			File outputFile = null;
			try {
				website = params[0];
				// The file name is the last path segment of the URL, e.g. a URL ending in
				// /x/app.apk gives app.apk.
				appName = website.substring(website.lastIndexOf('/') + 1);
				URL url = new URL(website);
				urlConnection = (HttpURLConnection) url
						.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.connect();
				// Returns -1 when the server sends no length; onProgressUpdate handles that case.
				int fileLength = urlConnection.getContentLength();

				String PATH = Environment.getExternalStorageDirectory()
						+ "/download/";
				File file = new File(PATH);
				// The return value is ignored, and a folder that already exists is left as it is.
				file.mkdirs();
				outputFile = new File(file, appName);
				fos = new FileOutputStream(outputFile);

				is = urlConnection.getInputStream();
				byte[] buffer = new byte[1024];
				int length;
				int progress = 0;
				// Copies in 1024-byte chunks while progress counts the bytes written, e.g. three
				// full reads give 3072.
				while ((length = is.read(buffer)) != -1) {
					// On cancellation the streams are closed and the partial file is deleted
					// before returning.
					if (isCancelled()) {
						fos.close();
						is.close();
						outputFile.delete();
						mpDialog.cancel();
						return null;
					}
					fos.write(buffer, 0, length);
					progress += length;
					// Sends both the byte count and the total; onProgressUpdate reads them as
					// index 0 and index 1.
					publishProgress(progress, fileLength);
				}
				fos.close();
				is.close();
				// Points the installer at the same path the file was just written to.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(
						Uri.fromFile(new File(Environment
								.getExternalStorageDirectory()
								+ "/download/" + appName)),
						"application/vnd.android.package-archive");
				startActivity(intent);
			} catch (Exception e) {
				// A failed download leaves nothing open and no partial file.
				try {
					if (fos != null)
						fos.close();
					if (is != null)
						is.close();
				} catch (Exception e1) {
				}
				if (outputFile != null)
					outputFile.delete();
				if (urlConnection != null)
					urlConnection.disconnect();
				// The toast is posted to the UI thread because this catch block runs on the
				// background thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), "无法下载应用，请检查网络连接",
								2000).show();
					}
				});
				mpDialog.cancel();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			// True only on the first update, because show() is called below, so the setup runs
			// once per download.
			if (!mpDialog.isShowing()) {
				// The length (-1 when the server sends none) comes with the progress, so it is set
				// here on the UI thread; without one the bar runs and shows no numbers.
				mpDialog.setMax(progress[1]);
				if (progress[1] < 0) {
					mpDialog.setIndeterminate(true);
					mpDialog.setProgressNumberFormat(null);
					mpDialog.setProgressPercentFormat(null);
				}
				mpDialog.show();
			}
			mpDialog.setProgress(progress[0]);
		}

		@Override
		public void onPostExecute(Void unused) {
			// Runs only when the task finished without being cancelled; the cancel paths close the
			// dialog themselves.
			mpDialog.cancel();
		}
	}
}
