/*
 * Collects premium currency accruals grouped by reason and sends them in batches. put() appends a
 * timestamped entry under its reason, and a repeating scheduler job registered in initialize()
 * calls send(). send() moves the pending map into a local one, empties it, serializes the batch to
 * JSON and posts it as a signed, gzip-compressed request. Both methods lock the instance, so each
 * accrual lands either in the batch being sent or in the next one.
 */
package com.elravo.gistat2;

import com.elravo.gistat2.log.CustomLog;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Dev2DevStatPremiumAccrual implements Serializable {

	/**
	 * Keyed by reason; each list keeps its entries in the order put() added them.
	 */
	private HashMap<String, CopyOnWriteArrayList<Dev2DevStatPremiumAccrualData>> mData = new HashMap<String, CopyOnWriteArrayList<Dev2DevStatPremiumAccrualData>> ();
	
	protected Dev2DevStatPremiumAccrual() {
		initialize();
	}
	
	protected void initialize() {
		
		// Repeatable job with a two-minute period. Exceptions from send() are logged
		// here, not propagated.
		Dev2DevStat.mScheduler.addJob(new Dev2DevStatSchedulerJob(new Dev2DevStatSchedulerRunnable() {
			
			@Override
			public void run() {
				try {
					send();
				} catch (Exception e) {
					CustomLog.e(Dev2DevStat.TAG, null, e);
				}
			}
		}, 0, Dev2DevStat.TIMEOUT_PREMIUM_ACCRUAL, true));
		
	}
	
	protected synchronized void put(float pAmount, String pReason) {
		
		if (! (mData.containsKey(pReason))) {
			mData.put(pReason, new CopyOnWriteArrayList<Dev2DevStatPremiumAccrualData>());
		}
		
		mData.get(pReason).add(new Dev2DevStatPremiumAccrualData(Dev2DevStat.getCurrentUnixTime(), pAmount));
			
		CustomLog.e(Dev2DevStat.TAG, mData.toString());			
		
	}
	
	protected synchronized void send() throws IOException {
		
		if (!(mData.isEmpty())) {
			
			HashMap<String, CopyOnWriteArrayList<Dev2DevStatPremiumAccrualData>> data = new HashMap<String, CopyOnWriteArrayList<Dev2DevStatPremiumAccrualData>>();
			// The lists move to the local map and the field is emptied under the lock, so entries
			// are sent once and a later put() starts a fresh list.
			data.putAll(mData);
			mData.clear();
			
			String requestString = Dev2DevStatRequestBuilder.buildSignedRequest(Dev2DevStat.METRIC_CURRENCY_ACCRUAL, Dev2DevStat.getCurrentUnixTime(), Dev2DevStat.getCurrentLevel());
			// POST, sent on its own thread, and kept in the retry storage if the server does not
			// answer with 200.
			Dev2DevStatRequest request = new Dev2DevStatRequest(Dev2DevStatRequest.Dev2DevStatRequestMethod.POST, requestString, true, true);
			
			Gson gson = new Gson();
			String json = gson.toJson(data);
			request.setPostData(json);
			
			Dev2DevStat.getRequestSender().sendRequest(request, null, null);
			
		}
	}
	
}
