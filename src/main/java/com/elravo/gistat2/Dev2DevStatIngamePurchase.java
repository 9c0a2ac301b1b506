/*
 * Counts in-game purchases per level and purchase id, and sends them as a JSON POST body at most
 * once every TIMEOUT_INGAME_PURCHASES milliseconds. The object is itself the map, so serializing
 * it on suspend saves the counts; deserialization skips the constructor, so init calls initialize
 * to schedule the send job. mTimestamp is static, so all instances share it and it is not saved
 * with them.
 */
package com.elravo.gistat2;

import android.annotation.SuppressLint;

import com.elravo.gistat2.log.CustomLog;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;

public final class Dev2DevStatIngamePurchase extends HashMap<Integer, HashMap<String, Integer>>
{
	private static final long serialVersionUID = 1L;
	/**
	 * Set at class load and by update; the throttle in isCanBeSended measures from this value.
	 */
	private static long mTimestamp = System.currentTimeMillis();
	
	
	protected Dev2DevStatIngamePurchase()
	{
		super();
		initialize();
	}
	
	
	protected void initialize()
	{
		// The job reads Dev2DevStat.mPurchases when it runs, so after onResume replaces that
		// field, it sends the new object rather than this one.
		Dev2DevStat.mScheduler.addJob(new Dev2DevStatSchedulerJob(
			new Dev2DevStatSchedulerRunnable()
			{
				@Override
				public void run()
				{
					try 
					{
						Dev2DevStat.mPurchases.send();
					} 
					catch (Exception e) 
					{
						CustomLog.e(Dev2DevStat.TAG, null, e);
					}
				}
			}, 
				0, Dev2DevStat.TIMEOUT_INGAME_PURCHASES, true)
			);
	}
	
	
	protected synchronized void put(int pLevel, String pPurchaseId)
	{
		if(!this.containsKey(pLevel))
		{
			this.put(pLevel, new HashMap<String, Integer>());
		}
		
		// Example: a second put(3, "gem") turns {3={gem=1}} into {3={gem=2}}.
		if(this.get(pLevel).containsKey(pPurchaseId))
		{
			HashMap<String, Integer> map = this.get(pLevel);
			int count = map.get(pPurchaseId);
			count++;
			map.remove(pPurchaseId);
			map.put(pPurchaseId, count);
		}
		else
		{
			this.get(pLevel).put(pPurchaseId, 1);
		}
	}
	
	
	@SuppressLint("UseSparseArrays")
  protected synchronized void send() throws IOException
	{
	  if(isCanBeSended())
    {
      // Shallow copy: the inner maps are shared with copy, and clearing this afterwards removes
      // only the outer entries.
      HashMap<Integer, HashMap<String, Integer>> copy = new HashMap<Integer, HashMap<String, Integer>>();
      copy.putAll(this);

      // Clearing and updating timestamp
      this.update();
      this.clear();

      // Preparing request
      String dataRequest = Dev2DevStatRequestBuilder.buildSignedRequest(
          Dev2DevStat.METRIC_INGAME_PURCHASE, 
          Dev2DevStat.getCurrentUnixTime(), 
          Dev2DevStat.getCurrentLevel());

      // Building request object
      Dev2DevStatRequest request = new Dev2DevStatRequest(Dev2DevStatRequest.Dev2DevStatRequestMethod.POST, dataRequest, 
          true, true);

      // Gson processing
      Gson gson = new Gson();
      String json = gson.toJson(copy);
      CustomLog.d(Dev2DevStat.TAG, json);

      // Setting POST data
      request.setPostData(json);
      copy.clear();

      Dev2DevStat.getRequestSender().sendRequest(request,
          null, null);
    }
  }
	
	
	protected void update()
	{
		mTimestamp = System.currentTimeMillis();
	}
	
	
	protected boolean isCanBeSended()
	{
		// Example with mTimestamp at 0: at 119999 ms this is false and at 120000 ms it is true; an
		// empty map is never sent.
		return !this.isEmpty() && (System.currentTimeMillis() - mTimestamp) >= Dev2DevStat.TIMEOUT_INGAME_PURCHASES;
	}

}
