/*
 * A WebChromeClient with the platform's default behaviour, built for a JSWebView.
 */
package com.elravo.fzmobile.webview;

import android.webkit.WebChromeClient;

public class JSWebChromeClient extends WebChromeClient {
   public JSWebChromeClient(JSWebView jsWebView) {
   }
}
