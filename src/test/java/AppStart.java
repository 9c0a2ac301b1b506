/*
 * Drives the whole app start in one Robolectric test. A local AnalyticsServer receives the
 * analytics metrics, and the launcher activity comes from the manifest's launch intent. The test
 * then exercises analytics, the expansion-file downloader, the rewards SDK and the web view in
 * turn, printing what each step returns. The download manager, the downloader activity and
 * GetJarExManager are replaced by Robolectric shadows, and the calls meant for the engine are read
 * back through EngineCalls after the main looper is idled.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.elravo.fzmobile.webview.JSWebView;
import com.elravo.gistat2.Dev2DevStat;
import com.elravo.mirrorsofalbionandroid.R;
import com.privolio.extensions.EngineCalls;
import com.privolio.extensions.ExtensionsManager;
import com.privolio.extensions.network.downloader.ApkExtensionsDownloadManager;
import com.privolio.extensions.network.downloader.ShadowApkExtensionsDownloadManager;
import com.privolio.extensions.network.downloader.ShadowDownloaderActivity;
import com.privolio.extensions.network.sdk.GetJarExManager;
import com.privolio.extensions.network.sdk.ShadowGetJarExManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.analytics.AnalyticsServer;

/**
 * The app's start: Robolectric is the host that launches the app from its manifest, and this class
 * plays the native engine's part, calling what the engine calls and printing what comes back.
 * Run it with `mvn -B -ntp -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowApkExtensionsDownloadManager.class, ShadowDownloaderActivity.class, ShadowGetJarExManager.class})
public class AppStart {

    @Test
    public void start() throws Exception {
        // Uses the same key and secret that are passed to Dev2DevStat.init below.
        AnalyticsServer analytics = new AnalyticsServer("moa-app-key", "moa-secret");
        analytics.start();
        // The finally block stops the server even when a step throws, so its port is freed.
        try {
            Context app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // The launch intent names the manifest's launcher activity, and the cast requires it
            // to be ExtensionsManager.
            ExtensionsManager main = (ExtensionsManager) open(launch);
            System.out.println("app: " + app.getClass().getSimpleName() + ", launcher: " + main.getClass().getSimpleName());

            Dev2DevStat.init(main, "moa-app-key", "moa-secret");
            Dev2DevStat.onResume();
            // Waits up to 10000 ms for the metric that onResume sends, before going on.
            analytics.awaitMetric("m=on&", 10000);
            Dev2DevStat.onLevelUp(2);
            analytics.awaitMetric("m=lu&", 10000);
            // A suspend queues a request for the next session, so the printed queue count includes
            // it.
            Dev2DevStat.onSuspend(1);
            System.out.println("analytics: " + analytics.metrics().size() + " metrics received, "
                    + Dev2DevStat.getUnsendedRequestCount() + " queued for the next session");

            ApkExtensionsDownloadManager.checkApkExpansionFiles();
            // Idles the main looper so that posted engine calls have run before they are printed.
            printEngineCalls();
            ApkExtensionsDownloadManager.runDownloaderActivity();
            // Robolectric records the activity that runDownloaderActivity starts instead of
            // showing it; getNextStartedActivity returns that intent, and open builds the activity
            // from it.
            Activity screen = open(shadowOf(main).getNextStartedActivity());
            System.out.println("screen: " + screen.getClass().getSimpleName() + " ["
                    + ((TextView) screen.findViewById(R.id.btnPauseResume_id)).getText() + "] "
                    + ((TextView) screen.findViewById(R.id.textViewDownloadedPercentage)).getText());

            GetJarExManager rewards = GetJarExManager.getInstance(true);
            rewards.getjarInit("moa-token", "");
            rewards.getjarPurchase("gold", "Gold", "A bag of gold", 1, 50);
            printEngineCalls();

            JSWebView web = new JSWebView(main);
            // The web view is attached to the main activity before any cookie or script is used.
            main.setContentView(web);
            // The cookie lasts 3600 seconds, so the read-back below still finds it.
            web.setCookie("http://127.0.0.1/", "session", "42", 3600);
            web.executeJs("start()");
            // executeJs goes through the main thread, so the looper must be idled before the last
            // loaded URL is read.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("web view: cookie " + CookieManager.getInstance().getCookie("http://127.0.0.1/")
                    + ", loaded " + shadowOf(web).getLastLoadedUrl());
        } finally {
            analytics.stop();
        }
    }

    /** Opens the activity that the intent names, as Android would. */
    private static Activity open(Intent intent) throws ClassNotFoundException {
        // The class comes from the intent's component, and setup() runs create, start and resume,
        // as a real launch would.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    private static void printEngineCalls() {
        shadowOf(Looper.getMainLooper()).idle();
        for (String call : EngineCalls.take()) {
            System.out.println("engine: " + call);
        }
    }
}
