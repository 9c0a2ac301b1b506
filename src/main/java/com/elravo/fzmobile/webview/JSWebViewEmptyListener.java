/*
 * A JSWebViewListener that never handles the back key, since onBackPressed always returns false.
 */
package com.elravo.fzmobile.webview;

public class JSWebViewEmptyListener implements JSWebViewListener {
   public boolean onBackPressed() {
      return false;
   }
}
