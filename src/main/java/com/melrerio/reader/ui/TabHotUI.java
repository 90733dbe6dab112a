/*
 * Shows a list of hot forum topics and, on start, checks whether a newer app build exists and
 * offers to download and open it. onResume runs RefreshTask while the list is empty and a
 * connection exists; the task turns a JSON array into maps of tid, plain-text title, author and
 * reply count, which a SimpleAdapter shows and the click handler passes on as extras.
 * CheckUpdateTask compares a version number fetched from Config.GET_VERSION_URL with the installed
 * versionCode and, if the user agrees, starts DownloadTask. DownloadTask streams the file into the
 * external download folder, reports progress to a horizontal dialog and then sends a view intent
 * typed as an Android package, so the system installer opens it.
 */
package com.melrerio.reader.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.melrerio.reader.R;
import com.melrerio.reader.util.Config;
import com.melrerio.reader.util.ConnectionUtil;
import com.melrerio.reader.util.JSONLoader;
import com.melrerio.reader.util.SimpleHtml;
import com.melrerio.reader.util.Zlog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabHotUI extends BaseTabUI
{
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    this.setContentView(R.layout.tab_hot);

    // The list is not kept in a field; every use looks the view up again by id.
    ListView hotList = (ListView)this.findViewById(R.id.list_hot_topics);
    hotList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        if(ConnectionUtil.isAvailable(TabHotUI.this) == true) {
          ListView topicsList = (ListView)parent;
          // The row maps come from RefreshTask, where "tid" is always a decimal integer string, so
          // parseInt succeeds for the items built there.
          Map<String, String> map = (Map<String, String>)topicsList.getItemAtPosition(position);
          
          String title = map.get("title");
          int tid = Integer.parseInt(map.get("tid"));
          String author = map.get("author");
          
          Intent intent = new Intent(TabHotUI.this, ForumPostViewUI.class);
          intent.putExtra("title", title);
          intent.putExtra("tid", tid);
          intent.putExtra("author", author);      
          startActivity(intent);    
        } else {
          Toast.makeText(TabHotUI.this, TabHotUI.this.getString(R.string.cannot_connect_network), Toast.LENGTH_SHORT).show();
        }

      }
    });
    // Runs once per activity creation and apart from the list loading, so the update check does
    // not wait for the topic list.
    new CheckUpdateTask().execute();
  }

  @Override
  protected void onResume()
  {
    super.onResume();

    ListView hotList = (ListView)this.findViewById(R.id.list_hot_topics);
    // Zero items means nothing has loaded yet, so a resume after a successful load does not fetch
    // again.
    if(hotList.getCount() == 0)
    {
      if(ConnectionUtil.isAvailable(this) == true)
      {
        new RefreshTask().execute();
      }
      else
      {
        Toast.makeText(this, R.string.cannot_connect_network, Toast.LENGTH_LONG).show();
      }
    }
  }

  class RefreshTask extends AsyncTask<String, Void, List<Map<String, String>>>
  {
    ProgressDialog dialog;

    @Override
    protected List<Map<String, String>> doInBackground(String... params) 
    {
      List<Map<String, String>> listData = new ArrayList<Map<String, String>>();

      try 
      {
        JSONObject jObj = JSONLoader.loadObject("http://www.reader-app.example/apps/mobile/hotPosts.php");
        JSONArray posts = jObj.getJSONArray("data");
        for(int i = 0; i < posts.length(); i++) 
        {
          JSONObject p = posts.getJSONObject(i);
          Map<String, String> map = new HashMap<String, String>();
          // Numbers are stored as strings because every value here is bound to a text view; the
          // click handler parses tid back.
          map.put("tid", "" + p.getInt("tid"));
          // Subject and author pass through SimpleHtml.getPlainText before they are shown.
          map.put("title", SimpleHtml.getPlainText(p.getString("subject")));
          map.put("author", SimpleHtml.getPlainText(p.getString("author")));
          map.put("reply_count", "" + p.getInt("replies"));	
          listData.add(map);
        }

        return listData;
      } 
      catch (IOException e) 
      {
        e.printStackTrace();
      } 
      catch (JSONException e) 
      {
        e.printStackTrace();
      }

      // Cancelling sends the failure to onCancelled, which shows the failure toast and closes the
      // dialog; onPostExecute does not run for it.
      this.cancel(true);
      return null;
    }

    @Override
    protected void onPostExecute(List<Map<String, String>> listData) 
    {
      if(listData != null) 
      {
        ListView hotList = (ListView)findViewById(R.id.list_hot_topics);
        SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(), listData, R.layout.topiclist_item, 
            new String[] {"title", "author", "reply_count"}, 
            new int[] { R.id.title, R.id.text_author, R.id.text_reply_count });
        hotList.setAdapter(adapter);
      }
      if(dialog != null && dialog.isShowing())
      {
        dialog.dismiss();
      }
    }

    @Override
    protected void onPreExecute() 
    {
      // A new progress dialog is shown for every run; backing out of it cancels the task.
      dialog = ProgressDialog.show(TabHotUI.this, "", TabHotUI.this.getString(R.string.load_data));
      dialog.setCancelable(true);
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialogInterface)
        {
          cancel(true);
        }
      });
    }

    @Override
    protected void onCancelled() 
    {
      Toast.makeText(getApplicationContext(), "加载数据失败", Toast.LENGTH_SHORT).show();
      if(dialog != null && dialog.isShowing()) 
      {
        dialog.dismiss();
      } 
      super.onCancelled();
    }

  }    

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
  }
  
//检查版本更新
  
  class CheckUpdateTask extends AsyncTask<Void, Void, Integer>
  {

    @Override
    public void onPreExecute() {
      return;
    }
    
    @Override
    public void onPostExecute(Integer newestVersion) {
      try {
        PackageManager pm = getPackageManager();
        PackageInfo pinfo = pm.getPackageInfo(getPackageName(), 0);
        int curVersionNumber = pinfo.versionCode;
        // A failed check returns 0, which is not greater than any positive versionCode, so no
        // prompt appears; a server version of 5 against an installed 4 prompts, while 4 against 4
        // does not.
        if(newestVersion > curVersionNumber)
        {
          new AlertDialog.Builder(TabHotUI.this).setTitle("检测到更新").setMessage("检测到程序有更新，是否立刻下载安装?")
          .setPositiveButton("下载安装", new DialogInterface.OnClickListener() 
          {
            
            @Override
            public void onClick(DialogInterface dialoginterface, int which) 
            {
              String apkLink = "https://www.reader-app.example/mdl/reader.apk";
              new DownloadTask().execute(apkLink);
            }
          }).setNegativeButton("以后再说", null).show();
        }
      } 
      catch(Exception e)
      {
        // The package lookup and the dialog building are caught together, so a failure here is
        // only logged.
        Zlog.e(e);
      }

    }
    
    @Override
    protected Integer doInBackground(Void... params) 
    {
      // Stays 0 when loading or parsing fails, and onPostExecute reads that as no update.
      int version = 0;
      try
      {
          JSONObject jobj = JSONLoader.loadObject(Config.GET_VERSION_URL);
          version = jobj.getInt("version");
      }
      catch(Exception e)
      {
        Zlog.e(e);
      }
      return version;
    }

  }
  
  class DownloadTask extends AsyncTask<String, Integer, Void>
  {
    ProgressDialog mpDialog;
    /**
     * Both are set in doInBackground from the URL argument; appName names the saved file and the
     * file handed to the installer.
     */
    String website, appName;

    @Override
    public void onPreExecute()
    {
      // The dialog is built here but not shown; the first progress update shows it once the size
      // is known.
      mpDialog = new ProgressDialog(TabHotUI.this);
      mpDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      mpDialog.setTitle("正在下载");
      mpDialog.setProgress(0);
      mpDialog.setIndeterminate(false);
      mpDialog.setCancelable(true);
      // The button and a back-press both cancel the task; the copy loop checks isCancelled between
      // reads.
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
    public Void doInBackground(String... params) 
    {
      HttpURLConnection connection = null;
      FileOutputStream fos = null;
      InputStream inputStream = null;
      File outputFile = null;
      try
      {
        website = params[0];
        // Takes the text after the last slash, so "a/b/c.apk" gives "c.apk"; with no slash the
        // whole string is used.
        appName = website.substring(website.lastIndexOf('/') + 1);
        URL url = new URL(website);
        connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.connect();
        
        // This is -1 when the server sends no length, and it is passed on with every progress
        // update.
        int fileSize = connection.getContentLength();
        
        String PATH = Environment.getExternalStorageDirectory() + "/download/";
        File file = new File(PATH);
        // Creates the download folder if needed; the result is ignored, and a missing folder fails
        // when the output stream opens.
        file.mkdirs();
        outputFile = new File(file, appName);
        fos = new FileOutputStream(outputFile);
        inputStream = connection.getInputStream();
        byte[] buffer = new byte[1024];
        int downloaded = 0;
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1){
          // Checked once per chunk of up to 1024 bytes, so a cancel takes effect after the current
          // read; the partial file is deleted and the dialog closed before returning.
          if(isCancelled() == true) {
            fos.close();
            inputStream.close();
            outputFile.delete();
            mpDialog.cancel();
            return null;
          }
          fos.write(buffer, 0, len);
          downloaded += len;
          // Sends the running total with the size; after three full chunks of a 5000-byte file the
          // dialog shows 3072 of 5000.
          publishProgress(downloaded, fileSize);
        
        }
        fos.close();
        inputStream.close();
        
        // Install the application
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Rebuilds the same path the file was written to, so the installer opens the fresh
        // download.
        intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/download/" + appName)), "application/vnd.android.package-archive");
        TabHotUI.this.startActivity(intent);
        
      }
      catch(Exception e)
      {
        // A failed download leaves nothing open and no partial file.
        try {
          if(fos != null) fos.close();
          if(inputStream != null) inputStream.close();
        } catch(Exception e1) {
        }
        if(outputFile != null) outputFile.delete();
        if(connection != null) connection.disconnect();
        TabHotUI.this.runOnUiThread(new Runnable() 
        {
          
          @Override
          public void run()
          {
            Toast.makeText(getApplicationContext(), "无法下载应用，请检查网络连接", 2000).show();            
          }
        });
        mpDialog.cancel();
      }
      
      return null;
    }
    
    @Override
    protected void onProgressUpdate(Integer... values) {
      super.onProgressUpdate(values);
      
      if(mpDialog.isShowing() == false) {
        // The size (-1 when the server sends none) comes with the progress, so it is set here on
        // the UI thread; without one the bar runs and shows no numbers.
        mpDialog.setMax(values[1]);
        if(values[1] < 0) {
          mpDialog.setIndeterminate(true);
          mpDialog.setProgressNumberFormat(null);
          mpDialog.setProgressPercentFormat(null);
        }
        mpDialog.show();
      }
      // Runs for every chunk, the first included, after the dialog has been shown and sized.
      mpDialog.setProgress(values[0]);
    }
    @Override
    public void onPostExecute(Void v)
    {
      // Runs only when the task was not cancelled; a cancel from the copy loop has already closed
      // the dialog.
      mpDialog.cancel();
    }
  }
  
}
