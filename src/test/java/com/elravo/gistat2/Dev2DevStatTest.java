/*
 * Tests the Dev2DevStat analytics client against a local AnalyticsServer started once for the
 * class: session metrics, buffered events, accruals and purchases as gzip JSON posts, a queue that
 * survives a refusing server, a sender restart that sends nothing twice, request signing,
 * scheduler timing and eviction from the queue. Time reaches the client through setTimeDelegate
 * from the static now, so the expected t values can be built from it. All tests share
 * Dev2DevStat's static state, so each one begins with start, which ends the previous session and
 * initialises again.
 */
package com.elravo.gistat2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.analytics.AnalyticsServer;

@RunWith(RobolectricTestRunner.class)
public class Dev2DevStatTest {

	static final String KEY = "app", SECRET = "secret";
	/**
	 * One server for all tests; every metric it receives stays in its list.
	 */
	static AnalyticsServer server;
	// Each start has its own unix time, which every metric of it carries as t.
	static long now = 1700000000;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new AnalyticsServer(KEY, SECRET);
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	// Ends the last session and starts the app anew, as after a restart.
	static void start(int pEventID) throws Exception {
		// Each start moves the clock 1000 seconds on, so a metric left from an earlier session
		// can't match this session's t.
		now += 1000;
		// The lambda reads now on every call, so a later change to now also moves the client's
		// clock.
		Dev2DevStat.setTimeDelegate(() -> now);
		// Ends the previous test's session before the new init.
		Dev2DevStat.onSuspend(0);
		// Emptied before init, so a test can see the address set anew by this start.
		Dev2DevStat.WORKER_SERVER_URL = "";
		Dev2DevStat.init(RuntimeEnvironment.getApplication(), KEY, SECRET);
		Dev2DevStat.onResume(pEventID);
		// The five jobs that init and onResume make due at once (the three buffers' first sends,
		// the worker address and the sender's start) have run before a test puts anything.
		Field field = Dev2DevStatScheduler.class.getDeclaredField("mThreadPoolExecutor");
		field.setAccessible(true);
		// The pool is private, so reflection is used to count its completed tasks.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(Dev2DevStat.mScheduler);
		until(() -> pool.getCompletedTaskCount() >= 5);
	}

	/**
	 * Fails with the pattern as its message if nothing matches within 10 s.
	 */
	static String await(String pRegex) throws InterruptedException {
		String metric = server.awaitMetric(pRegex, 10000);
		assertNotNull(pRegex, metric);
		return metric;
	}

	static void until(BooleanSupplier pCondition) throws InterruptedException {
		// Polls every 20 ms for up to 10 s; the final assert checks once more, so a condition that
		// turns true at the deadline still passes.
		for (long end = System.currentTimeMillis() + 10000; !pCondition.getAsBoolean() && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
		assertTrue(pCondition.getAsBoolean());
	}

	/**
	 * Counts the queued requests whose string contains pText.
	 */
	static int queued(String pText) {
		int count = 0;
		for (Dev2DevStatRequest request : Dev2DevStat.getRequestStorage()) {
			count += request.RequestString.contains(pText) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void sessionMetricsReachTheServer() throws Exception {
		start(7);
		// Both of the session's first metrics must carry this start's t.
		await("m=uu&.*&t=" + now + "&");
		await("m=on&t=" + now + "&");
		assertEquals("http://127.0.0.1:8090", Dev2DevStat.WORKER_SERVER_URL);
		// The queue is drained here, so later queue counts see only new requests.
		until(() -> Dev2DevStat.getUnsendedRequestCount() == 0);

		Dev2DevStat.onLevelUp(4242);
		// The parameters arrive sorted by name: l, m, p0, t.
		await("l=4242&m=lu&p0=4242&t=" + now + "&");

		now += 42;
		// After 42 more seconds, the suspend queues exactly one m=gs request, which goes out on
		// the next resume.
		Dev2DevStat.onSuspend(8);
		assertEquals(1, queued("m=gs&"));
		Dev2DevStat.onResume(9);
		// p0 is the 42 seconds between start and suspend, p1 and p2 are the event ids 7 and 8, and
		// t is the session's start, now - 42.
		await("l=4242&m=gs&p0=42&p1=7&p2=8&t=" + (now - 42) + "&");
	}

	@Test
	public void eventsAccrualsAndPurchasesArriveAsOneGzipJsonPostEach() throws Exception {
		start(0);
		Dev2DevStat.onCustomEvent("boss");
		Dev2DevStat.onCustomEvent("boss");
		// send is called directly instead of waiting for the schedule.
		Dev2DevStat.mEvents.send();
		// Two equal events count 2 in a 300-second bucket: at t = 1700002000, 1700002000 / 300 *
		// 300 = 1700001900.
		assertTrue(await("m=ce&t=" + now + "&").endsWith(" {\"boss\":{\"" + now / 300 * 300 + "\":2}}"));

		Dev2DevStat.onPremiumСurrencyAccrual(2.5f, "quest");
		Dev2DevStat.mAccrual.send();
		// Accruals are grouped by source, each as a list of time and amount.
		assertTrue(await("m=ca&t=" + now + "&").endsWith(" {\"quest\":[{\"time\":" + now + ",\"amount\":2.5}]}"));

		Dev2DevStat.onIngamePurchase("sword");
		Dev2DevStat.onIngamePurchase("sword");
		Field timestamp = Dev2DevStatIngamePurchase.class.getDeclaredField("mTimestamp");
		timestamp.setAccessible(true);
		// Moving the static timestamp back by the timeout makes the purchases due now.
		timestamp.setLong(null, System.currentTimeMillis() - Dev2DevStat.TIMEOUT_INGAME_PURCHASES);
		Dev2DevStat.mPurchases.send();
		// Purchases are keyed by the current level, then by item with its count.
		assertTrue(await("m=ip&t=" + now + "&").endsWith(" {\"" + Dev2DevStat.getCurrentLevel() + "\":{\"sword\":2}}"));
		Dev2DevStat.onIngamePurchase("shield");
		// Right after a send, a new purchase doesn't make the buffer sendable.
		assertFalse(Dev2DevStat.mPurchases.isCanBeSended());
	}

	@Test
	public void refusedRequestsStayQueuedOnceThroughSuspendAndInit() throws Exception {
		start(0);
		// The finally block turns refusing off again, so later tests get answers.
		server.setRefusing(true);
		try {
			Dev2DevStat.onLevelUp(4343);
			Dev2DevStat.onCustomEvent("kept");
			Dev2DevStat.onPremiumСurrencyAccrual(1.5f, "kept");
			// Waits until the level-up request has been refused and queued once.
			until(() -> queued("p0=4343&") == 1);
			Dev2DevStat.onSuspend(1);
			Dev2DevStat.init(RuntimeEnvironment.getApplication(), KEY, SECRET);
			Dev2DevStat.onResume(2);
			// Neither the suspend nor a second init queued it again.
			assertEquals(1, queued("p0=4343&"));
		} finally {
			server.setRefusing(false);
		}
		Dev2DevStat.onSuspend(3);
		// A new session with the server accepting sends what was kept.
		Dev2DevStat.onResume(4);
		await("m=ce&.* \\{\"kept\":\\{");
		await("m=ca&.* \\{\"kept\":\\[\\{\"time\"");
		until(() -> Dev2DevStat.getUnsendedRequestCount() == 0);
		// The level-up reached the server exactly once.
		assertEquals(1, server.metrics().stream().filter(m -> m.contains("m=lu&p0=4343&")).count());
	}

	@Test
	public void startAfterStopWaitsForTheStoppedThreadSoEachRequestIsSentOnce() throws Exception {
		List<String> received = new CopyOnWriteArrayList<String>();
		CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
		// Port 0 lets the system choose a free port.
		HttpServer worker = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The handler records each query, signals that the first one has arrived, then holds the
		// answer until release.
		worker.createContext("/", exchange -> {
			received.add(exchange.getRequestURI().getQuery());
			held.countDown();
			try {
				release.await();
			} catch (InterruptedException e) {
			}
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		// A cached pool lets requests be answered in parallel, so a second copy of the held
		// request would show up in received.
		worker.setExecutor(Executors.newCachedThreadPool());
		worker.start();
		String url = Dev2DevStat.WORKER_SERVER_URL;
		try {
			Dev2DevStat.WORKER_SERVER_URL = "http://127.0.0.1:" + worker.getAddress().getPort() + "/";
			// Room for 10 requests, more than the two used here.
			Dev2DevStatRequestStorage storage = new Dev2DevStatRequestStorage(10);
			storage.add(new Dev2DevStatRequest("?first", true, true));
			storage.add(new Dev2DevStatRequest("?second", true, true));
			Dev2DevStatRequestSender sender = new Dev2DevStatRequestSender(storage);
			sender.start();
			held.await();
			// As onSuspend then onResume: the first request is still on its way.
			sender.stop();
			// start runs on its own thread because it waits for the stopped sender's thread, which
			// is held by the server.
			Thread restart = new Thread(sender::start);
			restart.start();
			// Goes on once the restart is blocked, or a second request has arrived, which the
			// final assert would then reject.
			until(() -> received.size() > 1 || restart.getState() == Thread.State.WAITING);
			release.countDown();
			until(storage::isEmpty);
			restart.join();
			// The held first request was sent once, and the second came after it.
			assertEquals(Arrays.asList("first", "second"), received);
		} finally {
			// Restores the shared worker address for the other tests.
			Dev2DevStat.WORKER_SERVER_URL = url;
			worker.stop(0);
		}
	}

	@Test
	public void signatureIsMd5OfSortedEncodedPairsAndSecret() {
		Map<String, String> params = new HashMap<String, String>();
		// The space is form-encoded as +.
		params.put("B", "x y");
		params.put("a", "1");
		params.put("t", "5");
		// The pairs are ordered ignoring case (a, B, t), whereas plain String order would put B
		// before a.
		String request = Dev2DevStatRequestBuilder.buildSignedRequest(params, "app", "s12");
		assertTrue(request, request.startsWith("?") && request.contains("B=x+y&"));
		// md5("a=1B=x+yt=5s12")
		assertTrue(request, request.endsWith("&s=02b6a176e7d3ee623440874b7795baa0"));
	}

	@Test
	public void schedulerRunsOneShotJobsOnceAndRepeatableOnesEveryPeriod() throws Exception {
		Dev2DevStatScheduler scheduler = Dev2DevStatScheduler.create();
		AtomicInteger once = new AtomicInteger(), repeated = new AtomicInteger();
		long started = System.currentTimeMillis();
		scheduler.addJob(new Dev2DevStatSchedulerJob(new Dev2DevStatSchedulerRunnable() {
			public void run() { once.incrementAndGet(); }
		}, 0, 10, false));
		scheduler.addJob(new Dev2DevStatSchedulerJob(new Dev2DevStatSchedulerRunnable() {
			public void run() { repeated.incrementAndGet(); }
		}, 0, 50, true));
		until(() -> repeated.get() >= 3);
		// Three runs of the 50 ms job fall at 0, 50 and 100 ms, so at least 100 ms have passed.
		assertTrue(System.currentTimeMillis() - started >= 100);
		assertEquals(1, once.get());
		// The interrupt ends the scheduler's thread, and the join confirms it within a second.
		scheduler.interrupt();
		scheduler.join(1000);
		assertFalse(scheduler.isAlive());
	}

	@Test
	public void aRequestEvictedFromTheFullQueueCanBeQueuedAgain() {
		Dev2DevStatRequestStorage storage = new Dev2DevStatRequestStorage(2);
		Dev2DevStatRequest first = new Dev2DevStatRequest("?1", true, true), third = new Dev2DevStatRequest("?3", true, true);
		storage.add(first);
		storage.add(new Dev2DevStatRequest("?2", true, true));
		// With room for 2, adding third evicts the oldest entry, first.
		assertTrue(storage.add(third));
		// A request that is already queued is refused.
		assertFalse(storage.add(third));
		// first was evicted, so it can be queued again, this time evicting ?2 and leaving [third,
		// first].
		assertTrue(storage.add(first));
		assertEquals(Arrays.asList(third, first), Arrays.asList(storage.toArray()));
	}
}
