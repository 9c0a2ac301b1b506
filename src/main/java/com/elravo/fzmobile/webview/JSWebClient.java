/*
 * Passes a WebView's page-finished and load-error events to the load callback that JSWebView keeps
 * for that page's URL, so a load started through JSWebView learns when it has ended. The callback
 * is taken from JSWebView before it is called, so each event reaches it at most once.
 */
package com.elravo.fzmobile.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URI;
import java.net.URISyntaxException;

public class JSWebClient extends WebViewClient {
   private final JSWebView jsWebView;

   public JSWebClient(JSWebView jsWebView) {
      this.jsWebView = jsWebView;
   }

   // A page loaded with loadDataWithBaseURL finishes under its base URL: the ajax page under its origin, an answer under its own URL.
   public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      // The URL here is the base URL the page was loaded under, so only the load waiting on that
      // exact URL is answered.
      JSWebOnLoadCallback callback = this.getAndRemoveCallback(url);
      if(callback != null) {
         callback.onLoad();
      }
   }

   /**
    * Here errorCode is one of WebViewClient's ERROR_ constants, which the callback gets unchanged.
    */
   public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      super.onReceivedError(view, errorCode, description, failingUrl);
      JSWebOnLoadCallback callback = this.getAndRemoveCallback(failingUrl);
      if(callback != null) {
         callback.onError(errorCode);
      }
   }

   /**
    * A null URL or one that URI can't parse gives null, so such an event is dropped without
    * reaching any callback.
    */
   private JSWebOnLoadCallback getAndRemoveCallback(String url) {
      try {
         return url == null ? null : this.jsWebView.getAndRemoveCallback(new URI(url));
      } catch (URISyntaxException e) {
         return null;
      }
   }
}
