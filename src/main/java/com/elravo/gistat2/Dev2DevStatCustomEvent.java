/*
 * Batches custom-event counts per event name in five-minute buckets and sends them as a JSON POST
 * body from a scheduled job. put and send are synchronized on the same instance, so send snapshots
 * and empties the map while no put is running. The object is serialized on suspend; because
 * deserialization skips the constructor, init calls initialize to schedule the job again.
 */
package com.elravo.gistat2;

import com.elravo.gistat2.log.CustomLog;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Dev2DevStatCustomEvent implements Serializable
{
	/**
	 * Maps event name to bucket start in Unix seconds, and bucket start to count.
	 */
	private Map<String, Map<Long, Integer>> mData;
	
	
	protected Dev2DevStatCustomEvent()
	{
		mData = new ConcurrentHashMap<String, Map<Long,Integer>>();
		initialize();
	}
	
	
	protected void initialize()
	{
		// The job calls send on this instance and is handed TIMEOUT_CUSTOM_EVENT.
		Dev2DevStat.mScheduler.addJob(new Dev2DevStatSchedulerJob(
				new Dev2DevStatSchedulerRunnable()
				{
					@Override
					public void run()
					{
						try
						{
							Dev2DevStatCustomEvent.this.send();
						}
						catch(Exception e)
						{
							CustomLog.e(Dev2DevStat.TAG, null, e);	
						}
					}
				}, 
			0, Dev2DevStat.TIMEOUT_CUSTOM_EVENT, true)
		);
	}
	
	
	protected synchronized void put(String pEventName)
	{
		if(!mData.containsKey(pEventName))
		{
			mData.put(pEventName, new ConcurrentHashMap<Long, Integer>());
		}
		
		// Events are grouped into five minute intervals
		long timestamp = (Dev2DevStat.getCurrentUnixTime() / 5 / 60) * 5 * 60;
		int value = 0;
		Map<Long, Integer> eventData = mData.get(pEventName);
		
		if(eventData.containsKey(timestamp))
		{
			value = eventData.get(timestamp);
			eventData.remove(timestamp);
		}
		eventData.put(timestamp, ++value);
		CustomLog.e(Dev2DevStat.TAG, mData.toString());
	}
	
	
	protected synchronized void send() throws IOException
	{
		if(!mData.isEmpty())
		{
			// Snapshot, then clear, so events put after this point go into the next batch.
			Map<String, Map<Long, Integer>> copy = new ConcurrentHashMap<String, Map<Long, Integer>>();
			copy.putAll(mData);
			mData.clear();
			
			// Building request
			String dataRequest = Dev2DevStatRequestBuilder.buildSignedRequest(
					Dev2DevStat.METRIC_CUSTOM_EVENT, 
					Dev2DevStat.getCurrentUnixTime(), 
					Dev2DevStat.getCurrentLevel());
			
				// Building request object
			Dev2DevStatRequest request = new Dev2DevStatRequest(Dev2DevStatRequest.Dev2DevStatRequestMethod.POST, dataRequest, true, true);
				
			// Gson processing
			Gson gson = new Gson();
			// Gson writes the Long keys as JSON strings, for example {"name":{"900":3}}.
			String json = gson.toJson(copy);
			CustomLog.d(Dev2DevStat.TAG, json);
			
			// Setting POST data
			request.setPostData(json);
		
			Dev2DevStat.getRequestSender().sendRequest(request, null, null);
		}
	}
	
	
}
