/*
 * Runs Weibo OAuth login in a WebView and returns to the calling screen after the code is
 * exchanged. The authorize page loads with display=mobile. When a redirect carrying "code=" starts
 * loading, the rest of the URL is taken as the code and given to LoginWeiboTask. That task
 * exchanges the code for a token through the shared Oauth object and, if token, screen name and
 * uid are all non-empty, stores them in the "WEIBO" preferences. It then returns RESULT_OK
 * whatever the outcome, so the caller reads the stored token to tell whether login worked.
 */
package com.melrerio.reader.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melrerio.reader.R;
import com.melrerio.reader.util.Zlog;
import com.melrerio.reader.weibo.WeiboCrawler;

import weibo4j.Oauth;
import weibo4j.http.AccessToken;
import weibo4j.model.WeiboException;

public class WeiboLoginUI extends Activity {

  private WebView webView;
  /**
   * One instance builds the authorize URL and later exchanges the code in LoginWeiboTask.
   */
  Oauth oauth = new Oauth();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setupWeiboLoginUI();
  }

  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back steps through the WebView's page history before leaving the activity.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
      webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  private void setupWeiboLoginUI() {
    setContentView(R.layout.page_weibo_login);
    webView = (WebView) findViewById(R.id.loginView);

    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setSupportZoom(false);
    webView.getSettings().setBuiltInZoomControls(false);
    webView.setInitialScale(100);
    // Gives the WebView focus on touch down or up, and returns false so the WebView still handles
    // the touch itself.
    webView.setOnTouchListener(new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
          case MotionEvent.ACTION_UP:
            if (!v.hasFocus()) {
              v.requestFocus();
            }
            break;
        }
        return false;
      }
    });

    webView.setWebViewClient(new WebViewClient() {

      public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Any SSL error aborts that page load instead of continuing.
        handler.cancel();
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, final String url) {
        // On this error code the activity finishes without setting a result, so the caller gets
        // RESULT_CANCELED. Returning true keeps the WebView from loading the URL.
        if (url.indexOf("error_code=21330") > -1) {

          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              finish();
            }
          });
          return true;
        }
        return false;
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        try {
          String keyString = "code=";
          int index = url.indexOf(keyString);
          // "error_code=" itself contains "code=", so without this check an error redirect would
          // be taken as an authorization code.
          if (index != -1 && !url.contains("error_code")) {

            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                // Hides the login page while the code exchange runs behind the progress dialog.
                webView.setVisibility(View.GONE);
              }
            });

            // Takes everything after the first "code=". For "...?code=abc123", index points at 'c'
            // and the substring starts 5 characters later, giving "abc123".
            String code = url.substring(index + keyString.length());

            new LoginWeiboTask().execute(code);
            // Stops loading the redirect target, since only its URL was needed.
            view.stopLoading();
          }
        } catch (Exception e) {
          Zlog.e(e);
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // On failure the caller still gets RESULT_OK and decides from whatever token is
              // stored.
              WeiboLoginUI.this.setResult(RESULT_OK);
              finish();
            }
          });
        }
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        view.setVisibility(View.VISIBLE);

        // remove cookie
        CookieSyncManager.createInstance(WeiboLoginUI.this);
        CookieManager cookieManager = CookieManager.getInstance();
        // All WebView cookies are cleared after every page finishes loading.
        cookieManager.removeAllCookie();
      }

    });

    try {
      String url = oauth.authorize("code") + "&display=mobile";
      Zlog.i("weibo authorize url: ", url);
      webView.loadUrl(url);
    } catch (WeiboException e) {
      Zlog.e(e);
    }
  }

  /**
   * Exchanges the authorization code off the UI thread under a cancelable progress dialog,
   * returning 0 on success and 1 on failure.
   */
  class LoginWeiboTask extends AsyncTask<String, Void, Integer> {
    private ProgressDialog mpDialog;

    @Override
    public void onPreExecute() {
      // set up progress dialog
      mpDialog = new ProgressDialog(WeiboLoginUI.this);
      mpDialog.setTitle("正在登录微博...");
      mpDialog.setIndeterminate(true);
      mpDialog.setCancelable(true);
      mpDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          // Cancelling the dialog cancels the task, so onCancelled runs instead of onPostExecute.
          LoginWeiboTask.this.cancel(true);
        }
      });
      mpDialog.show();

    }

    @Override
    protected Integer doInBackground(String... params) {
      String code = params[0];
      try {
        AccessToken accessToken = oauth.getAccessTokenByCode(code);

        // The new token is set before the user lookup so getCurrentUser runs with it.
        WeiboCrawler.setToken(accessToken.getAccessToken());
        SharedPreferences sp = WeiboLoginUI.this.getSharedPreferences("WEIBO", Context.MODE_PRIVATE);

        // If getCurrentUser returns null, getScreenName throws; the catch below turns that into a
        // 1. The uid is read from WeiboCrawler after the lookup.
        String token = accessToken.getAccessToken(), screenname = WeiboCrawler.getCurrentUser()
                                                                              .getScreenName(), uid = WeiboCrawler.currentUid;

        if (token != null && token.length() > 0 && screenname != null && screenname.length() > 0
            && uid != null && uid.length() > 0) {
          Editor editor = sp.edit();
          editor.putString("weibo_token", token);
          // The token is committed on its own before the screen name and uid are written in a
          // second commit.
          editor.commit();
          editor.putString("weibo_screenname", screenname);
          editor.putString("weibo_uid", uid);
          editor.commit();
        } else {
          return 1;
        }

      } catch (Exception e) {
        Zlog.e(e);
        return 1;
      }
      return 0;
    }

    @Override
    public void onPostExecute(Integer result) {
      mpDialog.cancel();
      // The 0 or 1 result is not passed on; the caller checks the stored token instead.
      WeiboLoginUI.this.setResult(RESULT_OK);
      WeiboLoginUI.this.finish();
    }

    @Override
    protected void onCancelled() {
      // Removes any credentials written before the cancel, logs WeiboCrawler out and finishes
      // without setting a result.
      SharedPreferences sp = WeiboLoginUI.this.getSharedPreferences("WEIBO", Context.MODE_PRIVATE);
      Editor editor = sp.edit();
      editor.remove("weibo_screenname");
      editor.remove("weibo_token");
      editor.remove("weibo_secret");
      editor.commit();
      WeiboCrawler.logout();
      mpDialog.cancel();
      WeiboLoginUI.this.finish();
    }

  }
}
