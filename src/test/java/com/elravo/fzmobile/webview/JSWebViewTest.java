/*
 * Tests JSWebView in Robolectric against a plain activity: cookies and the format of their expiry,
 * zoom and script loading, the ajax load flow with its one-shot callback, and the back key through
 * the listener. The callback writes what it hears into heard, so each assertion checks the exact
 * order of onLoad and onError calls.
 */
package com.elravo.fzmobile.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;
import java.net.URI;
import java.util.Locale;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class JSWebViewTest {
   private JSWebView view;
   private ShadowWebView shadow;
   private final StringBuilder heard = new StringBuilder();
   private final JSWebOnLoadCallback callback = new JSWebOnLoadCallback() {
      public void onLoad() { heard.append("load;"); }
      public void onError(int errorCode) { heard.append("error ").append(errorCode).append(';'); }
   };

   @Before
   public void setUp() {
      // A fresh activity and view for every test, so no load or callback carries over from one
      // test to the next.
      Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
      view = new JSWebView(activity);
      activity.setContentView(view);
      shadow = shadowOf(view);
   }

   @Test
   public void cookiesAndScripts() {
      String url = "http://example.com/game";
      view.setCookie(url, "sid", "42", 3600);
      // A negative lifetime makes the cookie already expired, so only sid remains to be read back.
      view.setCookie(url, "old", "1", -60);
      assertEquals("sid=42", CookieManager.getInstance().getCookie(url));
      // The expiry is written in English whatever the device's language.
      String[] header = new String[1];
      Locale locale = Locale.getDefault();
      // Switching to a German locale would turn month and day names into German if the date format
      // used the default locale; the old locale is restored in finally so later tests aren't
      // affected.
      Locale.setDefault(Locale.GERMANY);
      try {
         // This subclass overrides the two-argument setCookie to catch the header that the
         // four-argument form passes to it.
         new JSWebView(view.getContext()) {
            public void setCookie(String u, String cookieHeader) { header[0] = cookieHeader; }
         }.setCookie(url, "sid", "42", 3600);
      } finally {
         Locale.setDefault(locale);
      }
      // The expected shape is a three-letter English day and month, a two-digit day, a four-digit
      // year, a time of eight characters and GMT.
      assertTrue(header[0], header[0].matches("sid=42; Expires=[A-Z][a-z]{2}, \\d\\d-[A-Z][a-z]{2}-\\d{4} [\\d:]{8} GMT"));

      view.setInitialScale(200);
      view.setScaleJs(1f);
      // With an initial scale of 200 percent, a scale of 1 gives a zoom of 1 / 2 = 0.5.
      assertEquals("javascript:document.body.style.zoom = 0.5;", shadow.getLastLoadedUrl());
      view.executeJs("start(1)");
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals("javascript:start(1)", shadow.getLastLoadedUrl());
   }

   @Test
   public void ajaxAnswerReachesCallback() {
      // The port and the query string make sure the base URL keeps the port and the title drops
      // the query.
      String host = "http://example.com:8080", url = host + "/game/index.html?a=1";
      view.loadUrlWithAjax(URI.create(url), callback);
      ShadowWebView.LoadDataWithBaseURL ajax = shadow.getLastLoadDataWithBaseURL();
      // The ajax page is loaded under the origin only: scheme, host and port.
      assertEquals(host, ajax.baseUrl);
      assertTrue(ajax.data.contains("<title>/game/index.html</title>"));
      assertTrue(ajax.data.contains("onAjaxSuccess('" + host + "', '" + url + "', "));
      assertTrue(ajax.data.contains("onAjaxError('" + host + "', '" + url + "', "));
      assertTrue(ajax.data.contains("open('GET', '" + url + "'"));
      // The (?s) flag lets . match newlines, so the whole multi-line page is searched.
      assertFalse(ajax.data.matches("(?s).*(PATH|URL|HOST).*"));
      WebViewClient client = shadow.getWebViewClient();
      // The ajax page finishing under the origin doesn't answer the load; the callback waits for
      // the answer's own URL.
      client.onPageFinished(view, host);
      assertEquals("", heard.toString());

      // An answer naming a different URL is ignored and loads nothing.
      view.onAjaxSuccess(host, "http://other.com:8080/game/index.html", "evil");
      assertSame(ajax, shadow.getLastLoadDataWithBaseURL());
      view.onAjaxSuccess(host, url, "<p>game</p>");
      // The matching answer is loaded with the requested URL as its base.
      assertEquals(url, shadow.getLastLoadDataWithBaseURL().baseUrl);
      assertEquals("<p>game</p>", shadow.getLastLoadDataWithBaseURL().data);
      // Finishing under that URL fires onLoad, exactly once.
      client.onPageFinished(view, url);
      assertEquals("load;", heard.toString());
      // The page now shown can't answer for the load again.
      view.onAjaxSuccess(host, url, "evil");
      assertEquals("<p>game</p>", shadow.getLastLoadDataWithBaseURL().data);

      view.loadUrlWithAjax(URI.create(host + "/missing"), callback);
      // The error is passed to onError with the status code, after the earlier load.
      view.onAjaxError(host, host + "/missing", 404);
      assertEquals("load;error 404;", heard.toString());
   }

   @Test
   public void backKeyGoesToListenerThatHandlesIt() {
      KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
      // Without a listener, the back key isn't consumed.
      assertFalse(view.onKeyDown(KeyEvent.KEYCODE_BACK, back));
      view.setListener(new JSWebViewListener() {
         public boolean onBackPressed() { return true; }
      });
      assertTrue(view.onKeyDown(KeyEvent.KEYCODE_BACK, back));
   }
}
