/*
 * Lets the owner of a JSWebView act on the back key first; the tests show a true return makes the
 * view's onKeyDown consume it.
 */
package com.elravo.fzmobile.webview;

public interface JSWebViewListener {
   /** @return true when the back key was handled */
   boolean onBackPressed();
}
