/*
 * Tests the expansion-file download against a local HTTP server that sends the first half of DATA
 * and then waits for the gate latch before sending the rest, so a download can be caught at
 * exactly 50%. setUp stores the name, URL and size an allowed licence check would have left. The
 * LicenseChecker here always refuses, so each test starts with one NotAllowed engine call, and
 * allow approves by invoking the saved callback through reflection. Tests open the downloader
 * activity on a chosen network and click its buttons. await hands started service intents to
 * CommandService and runs the main looper until a condition holds.
 */
package com.privolio.extensions.network.downloader;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elravo.mirrorsofalbionandroid.R;
import com.google.android.vending.licensing.APKExpansionPolicy;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.privolio.extensions.EngineCalls;
import com.privolio.extensions.ExtensionsManager;
import com.privolio.extensions.helpers.serviceHelper.CommandService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowApkExtensionsDownloadManager.class, ShadowDownloaderActivity.class})
public class DownloaderActivityTest {

    // Two halves of 100000 bytes. Because the bytes are random, comparing the file byte for byte
    // catches a truncated or misordered download.
    static final byte[] DATA = new byte[200000];
    // Holds back the server's second half until a test opens it. tearDown always opens it so that
    // no handler sits out its ten-second timeout.
    final CountDownLatch gate = new CountDownLatch(1);
    HttpServer server;
    ExtensionsManager em;
    ServiceController<CommandService> service;
    File file;

    @Before
    public void setUp() throws Exception {
        // Seed 1 gives the same bytes on every run. The array is static, so every setUp refills it
        // with identical content.
        new Random(1).nextBytes(DATA);
        // Serves DATA, its second half only once the gate opens.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets a 200 with a length of 200000. If the gate never opens, the timeout
        // still lets the second half go after ten seconds.
        server.createContext("/", x -> {
            x.sendResponseHeaders(200, DATA.length);
            OutputStream out = x.getResponseBody();
            out.write(DATA, 0, 100000);
            out.flush();
            try {
                gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            out.write(DATA, 100000, 100000);
            x.close();
        });
        // A pool, so a request waiting at the gate does not hold up a later request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // setup runs create, start and resume, and this activity also becomes the shared
        // ExtensionsManager.
        em = Robolectric.buildActivity(ExtensionsManager.class).setup().get();
        service = Robolectric.buildService(CommandService.class).create();
        file = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + em.getPackageName() + "/main.obb");
        // What an earlier allowed check left.
        em.getPreferences(Context.MODE_PRIVATE).edit().putString("ApkExpansionFileName", "main.obb")
                .putString("ApkExpansionUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/main.obb")
                .putLong("ApkExpansionFileSize", DATA.length).commit();
        // Drops calls left by earlier tests, since EngineCalls is static.
        EngineCalls.take();
        // The checker posts dontAllow to the main looper. Idling here runs it, which produces the
        // NotAllowed call the first test expects.
        ApkExtensionsDownloadManager.checkApkExpansionFiles();
        shadowOf(getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        gate.countDown();
        server.stop(0);
    }

    // Reads a private static field of ApkExtensionsDownloadManager, so renaming that field breaks
    // these tests.
    static Field field(String name) throws Exception {
        Field f = ApkExtensionsDownloadManager.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    // Plays a server approval by calling allow on the callback kept from the last check.
    static void allow() throws Exception {
        ((LicenseCheckerCallback) field("mLicenseCheckerCallback").get(null)).allow(0);
    }

    @Test
    public void refusedCheckTellsNotAllowedAndAllowSavesOrLoadsTheFileData() throws Exception {
        assertEquals("[nativeOnApkExtensionsDLNotAllowed()]", EngineCalls.take().toString());
        // With this policy, the expected line shows that allow passes the policy's name, URL and
        // size to the engine.
        field("mPolicy").set(null, new APKExpansionPolicy(em, null) {
            public String getExpansionFileName(int i) { return "b.obb"; }
            public String getExpansionURL(int i) { return "http://h/b.obb"; }
            public long getExpansionFileSize(int i) { return 7; }
        });
        allow();
        // The same Allowed line is expected after this fresh check, so the data reported by the
        // first allow must outlast it.
        ApkExtensionsDownloadManager.checkApkExpansionFiles();
        allow();
        String allowed = "nativeOnApkExtensionsDLAllowed(b.obb, http://h/b.obb, 7)";
        assertEquals("[" + allowed + ", " + allowed + "]", EngineCalls.take().toString());
    }

    // A negative type means no active network. Any other value gives a connected network of that
    // ConnectivityManager type.
    void network(int type) {
        shadowOf(em.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    // Sends the connectivity broadcast and idles the main looper so receivers react before the
    // next assertion.
    void broadcast(int type) {
        network(type);
        em.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
    }

    // Sets the network and approves the licence first. Then it builds, creates, starts and resumes
    // the activity from the intent that runDownloaderActivity started.
    ActivityController<DownloaderActivity> open(int type) throws Exception {
        network(type);
        allow();
        ApkExtensionsDownloadManager.runDownloaderActivity();
        return Robolectric.buildActivity(DownloaderActivity.class, shadowOf(em).getNextStartedActivity()).setup();
    }

    /** Runs the started commands in the service and the main thread's posts until done. */
    void await(BooleanSupplier done) throws Exception {
        // Ten-second limit. d is read before pumping, so one last round of services and looper
        // posts runs after the condition turns true.
        long end = System.currentTimeMillis() + 10000;
        for (boolean d = false; !d; Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            d = done.getAsBoolean();
            // Robolectric only queues started services, so each queued intent is delivered by hand
            // to the single CommandService instance.
            for (Intent i; (i = shadowOf(em.getApplication()).getNextStartedService()) != null; ) {
                service.withIntent(i).startCommand(0, 0);
            }
            shadowOf(getMainLooper()).idle();
        }
    }

    static int progress(DownloaderActivity a) {
        return ((ProgressBar) a.findViewById(R.id.progressBar2)).getProgress();
    }

    static String text(DownloaderActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String title() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    void assertNothingStarted() {
        assertNull(shadowOf(em.getApplication()).peekNextStartedService());
    }

    static CharSequence notification(DownloaderActivity a) {
        return shadowOf(shadowOf(a.getSystemService(NotificationManager.class)).getNotification(1)).getContentText();
    }

    // Opens the gate and waits until the service stops itself. A bar still at 50 and a short file
    // show that the rest was never written.
    void assertStoppedAtHalf(DownloaderActivity a) throws Exception {
        gate.countDown();
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals(50, progress(a));
        assertTrue(file.length() < DATA.length);
    }

    @Test
    public void onWifiTheClickDownloadsPausesContinuesAndSuccessStartsTheEngine() throws Exception {
        DownloaderActivity a = open(TYPE_WIFI).get();
        a.findViewById(R.id.btnPauseResume_id).performClick();
        await(() -> progress(a) == 50);
        assertEquals("50%", text(a, R.id.textViewDownloadedPercentage));
        assertEquals(50, shadowOf(shadowOf(a.getSystemService(NotificationManager.class)).getNotification(1)).getProgress());
        // Pauses while the server is held at half. The gate opens only afterwards, so the resume
        // must fetch the remaining bytes.
        a.findViewById(R.id.btnPauseResume_id).performClick();
        assertEquals("Continue", text(a, R.id.btnPauseResume_id));
        gate.countDown();
        a.findViewById(R.id.btnPauseResume_id).performClick();
        assertEquals("Pause", text(a, R.id.btnPauseResume_id));
        // The Success dialog appears only after the whole file is written.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Success", title());
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
        assertEquals("100%", text(a, R.id.textViewDownloadedPercentage));
        assertEquals("Download complete", notification(a));
        // The positive button finishes the activity, and the engine is then told the file is
        // downloaded.
        click(BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        await(() -> EngineCalls.take().contains("nativeOnApkExpansionFileDownloaded()"));
    }

    @Test
    public void onMobileItAsksFirstAndFollowsTheNetworkAndFinishesInTheBackground() throws Exception {
        ActivityController<DownloaderActivity> c = open(TYPE_MOBILE);
        DownloaderActivity a = c.get();
        // On mobile, the first click asks before downloading, and declining starts nothing, not
        // even after a mobile broadcast.
        a.findViewById(R.id.btnPauseResume_id).performClick();
        assertEquals("Careful", title());
        click(BUTTON_NEGATIVE);
        broadcast(TYPE_MOBILE);
        assertNothingStarted();
        // The second click asks again, and only the positive button starts the service.
        a.findViewById(R.id.btnPauseResume_id).performClick();
        assertNothingStarted();
        click(BUTTON_POSITIVE);
        await(() -> progress(a) == 50);
        // Losing the network stops the download at half.
        broadcast(-1);
        assertStoppedAtHalf(a);
        // Once mobile returns, the download resumes without a click and finishes while the
        // activity is paused. Success is shown only after resume.
        broadcast(TYPE_MOBILE);
        c.pause();
        await(() -> "Download complete".equals(notification(a)));
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
        assertEquals("Careful", title());
        c.resume();
        assertEquals("Success", title());
    }

    @Test
    public void withoutNetworkItTellsAndCancelStopsTheDownloadAndCloses() throws Exception {
        // With no network, the click shows a problem dialog. Wifi appearing starts nothing until
        // the user clicks again.
        DownloaderActivity a = open(-1).get();
        a.findViewById(R.id.btnPauseResume_id).performClick();
        assertEquals("Connection problem", title());
        broadcast(TYPE_WIFI);
        assertNothingStarted();
        a.findViewById(R.id.btnPauseResume_id).performClick();
        await(() -> progress(a) == 50);
        // Cancel during the download closes the activity and leaves the file half written.
        a.findViewById(R.id.btnCancel_id).performClick();
        assertTrue(a.isFinishing());
        assertStoppedAtHalf(a);
    }
}
