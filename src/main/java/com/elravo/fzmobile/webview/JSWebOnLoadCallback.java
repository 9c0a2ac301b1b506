/*
 * Told once when a page load started through JSWebView ends, either loaded or failed with a code.
 */
package com.elravo.fzmobile.webview;

public interface JSWebOnLoadCallback {
   void onLoad();

   void onError(int errorCode);
}
