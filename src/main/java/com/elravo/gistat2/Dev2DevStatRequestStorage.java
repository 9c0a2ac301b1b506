/*
 * Queue of requests waiting to be resent, bounded in size and refusing duplicates, and saved to
 * app-private storage. add() records each accepted request in a set, and a request equal to one in
 * the set is refused. When the queue is at its limit, the oldest entry is dropped from both queue
 * and set before the new one is appended. load() re-adds a saved storage's requests through add(),
 * so the same rules apply; if no file exists, it writes the current contents.
 */
package com.elravo.gistat2;

import android.content.Context;

import com.elravo.gistat2.log.CustomLog;
import com.elravo.helpers.IOHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArraySet;

public final class Dev2DevStatRequestStorage extends ConcurrentLinkedQueue<Dev2DevStatRequest> implements Serializable {

	private Dev2DevStatRequestStorage() {}
	
	protected Dev2DevStatRequestStorage(long pMaxElements) {
		maxElements = pMaxElements;
	}
	
	private static final long serialVersionUID = 1056818628267199412L;
	
	private static final String TAG = Dev2DevStatRequestStorage.class.getSimpleName();
	/**
	 * Limit used when the private constructor leaves it unset.
	 */
	private Long maxElements = Dev2DevStat.MAX_REQUEST_LIMIT;
	/**
	 * Requests accepted by add(); within this class an entry leaves the set only through eviction
	 * in add().
	 */
	private CopyOnWriteArraySet<Dev2DevStatRequest> mRequestsSet = new CopyOnWriteArraySet<Dev2DevStatRequest>();
	
	@Override
	public synchronized boolean add(Dev2DevStatRequest pRequest) {
		
		//if request is unique
		if (mRequestsSet.add(pRequest)) {
		
			//delete old request
			if (super.size() >= maxElements) {
				// remove() takes the head, which is the oldest request.
				mRequestsSet.remove(remove());
			}
			
			boolean result  = super.add(pRequest);
			if (result) {
				CustomLog.d(TAG, "Add request in storage, request =  " + pRequest.RequestString);
			}
			
			return result;
		}
		
		return false;
		
	}
	
	protected synchronized void save(Context pContext, String pStorageName) {
		
		try {
			IOHelper.saveObjectToFile(pContext, this, pStorageName, Context.MODE_PRIVATE);
		} catch (IOException e) {
			CustomLog.e(Dev2DevStat.TAG, null, e);
		}
		
	}
	
	protected synchronized void load(Context pContext, String pStorageName) {
		
		Dev2DevStatRequestStorage storage;
		
		try {
			storage = (Dev2DevStatRequestStorage)IOHelper.loadObjectFromFile(pContext, pStorageName);
			
			// Loaded requests are appended after any already held and pass the duplicate check and
			// the limit.
			for (Dev2DevStatRequest request : storage) {
				add(request);
			}
			
		} catch (FileNotFoundException e) {
			// With no saved file yet, one is created from the current contents.
			save(pContext, pStorageName);
		} catch (Exception e) {
			CustomLog.e(Dev2DevStat.TAG, null, e);
		}
		
	}

}
