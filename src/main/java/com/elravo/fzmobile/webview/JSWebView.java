/*
 * Wraps a WebView with JavaScript enabled, configures its clients and settings at construction,
 * and registers itself with page scripts as browserObject. loadUrlWithAjax fills the bundled
 * web/ajax.html asset template and loads it, recording the expected origin in ajaxHost. The bridge
 * method onAjaxSuccess shows a returned page only when its URL matches that origin. Callbacks
 * registered per load are stored under a host-plus-path key until getAndRemoveCallback claims
 * them. Cookie helpers pass header text to the shared CookieManager, and executeJs and setScaleJs
 * run script by loading javascript: URLs.
 */
package com.elravo.fzmobile.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;

@SuppressLint({ "SetJavaScriptEnabled", "NewApi" }) public class JSWebView extends WebView {
   private final Logger logger;
   // One empty listener shared by every instance; setListener's assert compares against it to
   // detect that no listener has been set yet.
   private static JSWebViewListener defaultListener = new JSWebViewEmptyListener();
   private JSWebViewListener listener;
   // Volatile because the JavaScript bridge methods read these on a thread other than the UI
   // thread.
   private volatile JSWebChromeClient jsWebChromeClient;
   private volatile JSWebClient jsWebClient;
   // Keyed by getUriHash, so each host and path can hold only one pending callback at a time.
   private Map<String, JSWebOnLoadCallback> callbacks;
   // Holds the last setInitialScale value as a factor (150 percent gives 1.5); setScaleJs divides
   // by it.
   private volatile float currentScale;
   // Origin of the latest loadUrlWithAjax call; onAjaxSuccess accepts one reply matching it, then
   // clears it.
   private volatile String ajaxHost;

   public JSWebView(Context context) {
      super(context);
      this.logger = Logger.getLogger(this.getClass().getName());
      this.listener = defaultListener;
      this.callbacks = new HashMap<String, JSWebOnLoadCallback>();
      this.currentScale = 1.0f;
      this.init();
   }

   public JSWebView(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.logger = Logger.getLogger(this.getClass().getName());
      this.listener = defaultListener;
      this.callbacks = new HashMap<String, JSWebOnLoadCallback>();
      this.currentScale = 1.0f;
      this.init();
   }

   public JSWebView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      this.logger = Logger.getLogger(this.getClass().getName());
      this.listener = defaultListener;
      this.callbacks = new HashMap<String, JSWebOnLoadCallback>();
      this.currentScale = 1.0f;
      this.init();
   }

   public void setCookie(String url, String name, String value) {
      this.setCookie(url, name, value, null);
   }

   public void setCookie(String url, String name, String value, Integer expiresSeconds) {
      if(url == null) {
         throw new NullPointerException("url must not be null");
      } else if(name == null) {
         throw new NullPointerException("name must not be null");
      } else if(value == null) {
         throw new NullPointerException("value must not be null");
      } else {
         // With name "a" and value "b" and no expiry this yields "a=b; " with an empty third part;
         // with 3600 the part is an Expires attribute one hour ahead in GMT.
         String setCookieText = MessageFormat.format("{0}={1}; {2}", name, value, expiresSeconds != null?this.getCookieExpiresString(expiresSeconds):"");
         this.setCookie(url, setCookieText);
      }
   }

   public void setCookie(String url, String cookieHeader) {
      if(url == null) {
         throw new NullPointerException("url must not be null");
      } else if(cookieHeader == null) {
         throw new NullPointerException("cookieHeader must not be null");
      } else {
         // createInstance must run before sync() is called on the manager it returns; sync at the
         // end pushes the new cookie to storage.
         CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(this.getContext());
         CookieManager cookieManager = CookieManager.getInstance();
         cookieManager.setAcceptCookie(true);

         try {
            cookieManager.setCookie(url, cookieHeader);
         } catch (SQLiteException e) {
            // Only the cookie write is skipped; sync still runs afterwards.
            this.logger.log(Level.WARNING, "Known bug on HTC devices and some others. Set cookie does not work.");
         }

         cookieSyncManager.sync();
      }
   }

   public void setInitialScale(int scaleInPercent) {
      super.setInitialScale(scaleInPercent);
      this.currentScale = scaleInPercent / 100.0F;
   }

   public void setScaleJs(float scale) {
      DisplayMetrics dm = this.getContext().getResources().getDisplayMetrics();
      // Dividing by display density turns the stored factor into a CSS zoom base:
      // setInitialScale(150) on density 1.5 gives 1.0, so setScaleJs(2) sets zoom 2.0; at scale
      // 1.0 and density 2.0 the base is 0.5 and the same call sets 4.0.
      float actualCurrentScale = this.currentScale / dm.density;
      String scaleToSet = String.valueOf(scale / actualCurrentScale);
      this.loadUrl(MessageFormat.format("javascript:document.body.style.zoom = {0};", scaleToSet));
   }

   public void executeJs(final String js) {
      // Posting to the view's queue lets callers on other threads use this, because loadUrl runs
      // on the UI thread.
      this.post(new Runnable() {
         public void run() {
            String jsUrl = MessageFormat.format("javascript:{0}", js);
            JSWebView.this.loadUrl(jsUrl);
         }
      });
   }

   public void loadUrlWithAjax(URI uri, JSWebOnLoadCallback callback) {
      String uriHash = this.getUriHash(uri);
      // Assertions only; with them off a second pending load for the same host and path overwrites
      // the earlier callback.
      assert !this.callbacks.containsKey(uriHash);

      this.callbacks.put(uriHash, callback);
      this.loadUrlWithAjax(uri);
   }

   public void loadUrlWithAjax(final URI uri) {
      String path = uri.getPath();
      String port;
      if(uri.getPort() == -1) {
         port = "";
      } else {
         port = ":" + uri.getPort();
      }

      final String host = uri.getScheme() + "://" + uri.getHost() + port;
      // Set before the template loads so a reply arriving quickly is already compared against this
      // load.
      this.ajaxHost = host;

      final String ajaxHtml;
      try (InputStream in = this.getContext().getAssets().open("web/ajax.html")) {
         String html = IOUtils.toString(in);
         // Placeholders PATH, URL and HOST are replaced in that order with the URI's path, the
         // full URI and the origin.
         html = html.replace("PATH", path);
         ajaxHtml = html.replace("URL", uri.toString()).replace("HOST", host);
      } catch (IOException e) {
         this.logger.log(Level.SEVERE, "Unexpected exception", e);
         // On a read failure nothing loads, while ajaxHost and any registered callback stay set.
         return;
      }

      ((Activity)this.getContext()).runOnUiThread(new Runnable() {
         public void run() {
            // Using the origin as base URL gives the template that origin for its script's
            // requests.
            JSWebView.this.loadDataWithBaseURL(host, ajaxHtml, "text/html", null, null);
         }
      });
   }

   @JavascriptInterface
   public void onAjaxSuccess(String host, final String url, final String html) {
      String expectedHost = this.ajaxHost;
      // An unparseable URL makes getOrigin return null, which never equals the expected origin, so
      // the reply is dropped.
      if(expectedHost == null || url == null || !expectedHost.equals(getOrigin(url))) {
         this.logger.log(Level.WARNING, "Ajax result for unexpected origin ignored: " + url);
         return;
      }
      // One answer for each load: later calls from the page it shows are not trusted.
      this.ajaxHost = null;

      ((Activity)this.getContext()).runOnUiThread(new Runnable() {
         public void run() {
            JSWebView.this.logger.log(Level.FINE, url + " loaded with ajax");
            JSWebView.this.loadDataWithBaseURL(url, html, "text/html", null, null);
         }
      });
   }

   @JavascriptInterface
   public void onAjaxError(String host, String url, int errorCode) {
      // Passes no description and no origin check; the error goes straight to the WebViewClient
      // created in init.
      this.jsWebClient.onReceivedError(this, errorCode, "", url);
   }

   JSWebOnLoadCallback getAndRemoveCallback(URI uri) {
      if(uri == null) {
         throw new NullPointerException("uri must not be null");
      } else {
         String uriHash = this.getUriHash(uri);
         JSWebOnLoadCallback callback;
         // Returns null when nothing is registered; removing the entry means a callback is handed
         // out at most once.
         if(this.callbacks.containsKey(uriHash)) {
            callback = this.callbacks.get(uriHash);
            this.callbacks.remove(uriHash);
         } else {
            callback = null;
         }

         return callback;
      }
   }

   private void init() {
      this.jsWebClient = new JSWebClient(this);
      this.jsWebChromeClient = new JSWebChromeClient(this);
      // Both clients get this view, so they can reach its listener and callbacks through the
      // package-level getters.
      this.setWebViewClient(this.jsWebClient);
      this.setWebChromeClient(this.jsWebChromeClient);
      this.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
      this.setHorizontalScrollBarEnabled(false);
      this.setVerticalScrollBarEnabled(false);
      this.setBackgroundColor(Color.TRANSPARENT);
      this.getSettings().setAppCachePath(this.getContext().getFilesDir().getPath() + "/cache/");
      this.getSettings().setAppCacheEnabled(true);
      this.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
      this.getSettings().setSupportZoom(false);
      this.getSettings().setBuiltInZoomControls(false);
      this.getSettings().setJavaScriptEnabled(true);
      this.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
      this.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
      this.getSettings().setDatabasePath(this.getContext().getFilesDir().getPath() + "/databases/");
      this.getSettings().setDomStorageEnabled(true);
      // Gives page script access to this object's @JavascriptInterface methods under the name
      // browserObject.
      this.addJavascriptInterface(this, "browserObject");
      this.setFocusOnTouchListener();
   }

   private String getCookieExpiresString(Integer expires) {
      String s;
      if(expires == null) {
         s = "";
      } else {
         // Locale.US keeps day and month names in English whatever the device language, as the
         // cookie Expires format requires.
         DateFormat df = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US);
         df.setTimeZone(TimeZone.getTimeZone("GMT"));
         s = MessageFormat.format("Expires={0}", df.format(this.getDateOfSecondsFromNow(expires)));
      }

      return s;
   }

   // A negative count yields a past date, which makes the cookie already expired.
   private Date getDateOfSecondsFromNow(int seconds) {
      Calendar cal = Calendar.getInstance();
      cal.add(Calendar.SECOND, seconds);
      return cal.getTime();
   }

   public void addJavascriptInterface(Object object, String name) {
      super.addJavascriptInterface(object, name);
   }

   public void setListener(JSWebViewListener listener) {
      // Assertions only: a second replacement is flagged when they are on.
      assert this.listener == defaultListener;

      if(listener == null) {
         throw new NullPointerException("listener must not be null");
      } else {
         this.listener = listener;
      }
   }

   JSWebViewListener getListener() {
      return this.listener;
   }

   public boolean onKeyDown(int keyCode, KeyEvent event) {
      if(event.getAction() == KeyEvent.ACTION_DOWN) {
         switch(keyCode) {
         case KeyEvent.KEYCODE_BACK:
            // When the listener does not consume Back, control falls through to the default case
            // and the WebView handles it.
            if(this.listener != null && this.listener.onBackPressed()) {
               return true;
            }
         default:
            return super.onKeyDown(keyCode, event);
         }
      } else {
         return super.onKeyDown(keyCode, event);
      }
   }

   private void setFocusOnTouchListener() {
      this.setOnTouchListener(new OnTouchListener() {
         public boolean onTouch(View v, MotionEvent event) {
            switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
               // Focus is requested on both press and release, then control falls through so false
               // is returned and the WebView still processes the touch.
               if(!v.hasFocus()) {
                  v.requestFocus();
               }
            default:
               return false;
            }
         }
      });
   }

   private static String getOrigin(String url) {
      try {
         URI uri = new URI(url);
         String port = uri.getPort() == -1 ? "" : ":" + uri.getPort();
         return uri.getScheme() + "://" + uri.getHost() + port;
      } catch (URISyntaxException e) {
         return null;
      }
   }

   private String getUriHash(URI uri) {
      if(uri == null) {
         throw new NullPointerException("uri must not be null");
      } else {
         return uri.getHost() + uri.getPath();
      }
   }
}
