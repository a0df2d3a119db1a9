/*
 * Hosts a portrait WebView that loads a site URL taken from resources, or from resources chosen by
 * a preference, with JavaScript and DOM storage on. It shows page progress in the window progress
 * bar and a loading dialog. The back key walks page history before leaving the activity. Analytics
 * get an event in onCreate and a screen view in every onStart. sendRequest runs a blocking GET
 * through a shared client and returns the body, or "" on any failure.
 */
package com.wellalor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;

public class WebsitePage extends Activity {

	private WebView mWebView;
	private ProgressDialog mDialog;
	
  //*** Google Analytics
  private Tracker myTracker;
 	private GoogleAnalytics mGaInstance;
	
	/** Start of a new Web Page view */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(getClass().getSimpleName(), "Start");
	    
    // A window feature must be requested before content is set, so this precedes setContentView.
    getWindow().requestFeature(Window.FEATURE_PROGRESS);
  	// WebsiteTabURL wins when it is non-empty. Otherwise, a non-empty OWNER_SITE preference
  	// selects the R.string.site resource, while an empty one leaves the URL empty.
  	String sOwnerSite = getResources().getString(R.string.WebsiteTabURL);
    if(sOwnerSite.equals("")) {
	  	final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
	  	sOwnerSite = preferences.getString("OWNER_SITE", "");
	  	Log.i(getClass().getSimpleName(), "sOwnerSite=" + sOwnerSite);
	  	// Use the bundled site URL when an owner site is set:
	  	if(!sOwnerSite.equals("")) {
	  		sOwnerSite = getResources().getString(R.string.site);
	  	}
    }

		super.onCreate(savedInstanceState);
		setContentView(R.layout.site);
		
		mWebView = (WebView) findViewById(R.id.webView);
		mWebView.setBackgroundColor(0xff000000);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Page scripts reach this object under the name Android.
		mWebView.addJavascriptInterface(new JavaScriptInterface(this), "Android");
	  // setAllowUniversalAccessFromFileURLs exists only from API 16, hence the version guard.
	  if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	  	mWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
	  }
	  
	  //*** Force portrait orientation.
	  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	  
	  WebSettings webSettings = mWebView.getSettings();
	  webSettings.setJavaScriptEnabled(true);
	  webSettings.setDatabaseEnabled(false);
	  webSettings.setDomStorageEnabled(true);
	  // Captured so the anonymous clients below can reach the activity for setProgress and the
	  // dialog.
	  final Activity page = this;
	  
	  mWebView.setWebChromeClient(new WebChromeClient() {
	     public void onProgressChanged(WebView view, int progress) {
        // Activities and WebViews measure progress with different scales (0-10000 and 0-100).
        // The progress meter will automatically disappear when we reach 100%
        page.setProgress(progress * 100);
	     }
		});

		mWebView.setWebViewClient(new WebViewClient() {
	    
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
	      super.onPageStarted(view, url, favicon);
	      // mDialog is never reset to null, so the loading dialog appears only for the first page
	      // start in this activity.
	      if(mDialog == null) {
	        mDialog = ProgressDialog.show(page, null, "Loading...");
	        mDialog.setCancelable(true);
	      }
	    }
	    
	    @Override
	    public void onPageFinished(WebView view, String url) {
	    	Log.i(getClass().getSimpleName(), "Page Finished Loading");
        super.onPageFinished(view, url);
        // The dialog is cancelable, so the user may already have closed it; dismiss runs only
        // while it is showing.
        if (mDialog.isShowing()) {
          mDialog.dismiss();
        }
      }
	    
	    @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean result = false;
        // Hand market links to the store app.
        if (url.startsWith("market://")) {
        	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        	startActivity(browserIntent);
          result = true;
        }
        return result;
      }
		});

	  //*** Load the site:
	  mWebView.loadUrl(sOwnerSite);
		
		//*** Google Analytics - UI
    mGaInstance = GoogleAnalytics.getInstance(this);
    myTracker = mGaInstance.getTracker(getResources().getString(R.string.GoogleAnalytics));
    myTracker.sendEvent(getResources().getString(R.string.app_name), getResources().getString(R.string.tabSite), null, null);
	}

 	public class JavaScriptInterface {
		Context mContext;
		Vibrator mVibrator;
		NotificationManager mNotificationManager;
		
		JavaScriptInterface(Context c) {
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	  // Check if the key event was the Back button and if there's history
	  if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
	  	mWebView.goBack();
	  	return true;
	  }
	  // If it wasn't the Back key or there's no web page history, bubble up to the default
	  // system behavior (probably exit the activity)
	  return super.onKeyDown(keyCode, event);
	}
	
	@Override
  public void onStart() {
      // onStart runs after onCreate has set myTracker, and it sends a screen view each time the
      // activity becomes visible.
      super.onStart();
      //*** Google Analytics
      myTracker.sendView(getResources().getString(R.string.app_name));
  }
	
  /**
   * Runs the GET on the calling thread and adds a BVAPPNAME header holding the username resource.
   * BasicResponseHandler returns the body for success codes and throws for codes of 300 and above,
   * which is caught here. Every failure is logged and yields "", so an empty body and a failure
   * look the same to callers.
   */
  private String sendRequest(String sURL) {
  	Log.i(getClass().getSimpleName(), "Send Request: " + sURL);
    String sResponse = "";

    HttpClient httpClient = HttpClientFactory.getThreadSafeClient();
  	
    HttpGet request = new HttpGet(sURL);
    request.addHeader("BVAPPNAME", getResources().getString(R.string.username));
    
    ResponseHandler <String> handler = new BasicResponseHandler();
    
    try {
      sResponse = httpClient.execute(request, handler);
    } catch (ClientProtocolException e) {
      Log.e("debug","ClientProtocolException HttpClient execute " + e.getMessage());
    } catch (IOException e) {
      Log.e("debug","IOException HttpClient execute " + e.getMessage());
    } catch (Exception e) {
      Log.e("debug","Gen Exception HttpClient execute " + e.getMessage());
    }
    
    Log.i(getClass().getSimpleName(), "Response: " + sResponse);
    return sResponse;
  }
}
