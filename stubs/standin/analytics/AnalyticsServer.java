// Stand-in for the analytics servers of Dev2DevStat (com.elravo.gistat2), which can't be had here:
// the main server's worker-address call and the worker server's metrics, both on 127.0.0.1:8090,
// the port in MAIN_SERVER_URLS (stubs/hosts points its host name here). Requests with a bad
// signature get 403; metrics are kept for the caller to read and printed one line each.
package standin.analytics;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class AnalyticsServer {

	private final String mAppKey;
	private final String mSecretKey;
	private final List<String> mMetrics = new ArrayList<String>();
	private volatile boolean mRefusing = false;
	private HttpServer mServer;

	public AnalyticsServer(String pAppKey, String pSecretKey) {
		mAppKey = pAppKey;
		mSecretKey = pSecretKey;
	}

	public void start() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 8090), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	/**
	 * While refusing, metrics get 503 (and are not kept), so the client keeps them queued.
	 */
	public void setRefusing(boolean pRefusing) {
		mRefusing = pRefusing;
	}

	/**
	 * The metrics received so far, oldest first, one line each: the parameters but s, sorted
	 * ("id=..&l=..&m=..&p0=..&t=..&uid=.."), and for a POST a space and its unzipped JSON body.
	 */
	public synchronized List<String> metrics() {
		return new ArrayList<String>(mMetrics);
	}

	/**
	 * The first metric line in which the regular expression is found, waiting up to pTimeoutMs
	 * for it; null if none came.
	 */
	public synchronized String awaitMetric(String pRegex, long pTimeoutMs) throws InterruptedException {
		Pattern pattern = Pattern.compile(pRegex);
		long end = System.currentTimeMillis() + pTimeoutMs;
		while (true) {
			for (String metric : mMetrics) {
				if (pattern.matcher(metric).find()) {
					return metric;
				}
			}
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				return null;
			}
			wait(left);
		}
	}

	private void handle(HttpExchange pExchange) throws IOException {
		TreeMap<String, String> params = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		String query = pExchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] keyValue = pair.split("=", 2);
			params.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length < 2 ? "" : URLDecoder.decode(keyValue[1], "UTF-8"));
		}
		String signature = params.remove("s");
		// The rule the client signs with: sorted, encoded pairs joined, then the secret, as MD5.
		StringBuilder signed = new StringBuilder();
		List<String> pairs = new ArrayList<String>();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			signed.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			pairs.add(entry.getKey() + "=" + entry.getValue());
		}
		byte[] body = pExchange.getRequestBody().readAllBytes();
		int code = 200;
		String answer = "";
		if (!mAppKey.equals(params.get("id")) || !md5(signed + mSecretKey).equals(signature)) {
			code = 403;
		} else if ("get_worker_server_url".equals(params.get("f"))) {
			answer = "http://127.0.0.1:8090";
		} else if (mRefusing) {
			code = 503;
		} else {
			String metric = String.join("&", pairs);
			if (body.length > 0) {
				metric += " " + new String(new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes(), StandardCharsets.UTF_8);
			}
			System.out.println("AnalyticsServer: metric " + metric);
			synchronized (this) {
				mMetrics.add(metric);
				notifyAll();
			}
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		pExchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		pExchange.getResponseBody().write(bytes);
		pExchange.close();
	}

	private static String md5(String pText) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(pText.getBytes(StandardCharsets.UTF_8))));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
