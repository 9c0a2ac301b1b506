/*
 * Sends requests to the worker server over HttpURLConnection and drains the retry storage.
 * sendRequest() runs one request on a new low-priority thread or inline. On HTTP 200 it runs the
 * success callback; otherwise it stores the request when StorageOnFail is set and runs the failure
 * callback. start() launches a drain thread that sends the storage head inline and removes it on
 * success. The thread stops when the storage empties, stop() clears the working flag, or failures
 * pass the limit. start() refuses while the flag is set, so one drain thread works at a time.
 */
package com.elravo.gistat2;

import com.elravo.gistat2.log.CustomLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class Dev2DevStatRequestSender{
	
	// constants
	private static final String TAG = Dev2DevStatRequestSender.class.getSimpleName();
	/**
	 * The loop allows a try while the count is 0 to 3, so a drain run ends after its fourth
	 * failure.
	 */
	private static final int MAX_SEND_REQUEST_ATTEMPTS_NUMBER = 3;
	
	//variables
	private int mAttemptsCount = 0;
	private Dev2DevStatRequestStorage mRequestStorage = null;
	private Thread mSendThread = null;
	/**
	 * Written by the success callback and read by sendFirstRequest(), both on the drain thread,
	 * because the request runs inline.
	 */
	private boolean mSendFirstRequestResult;
	/**
	 * Volatile, so stop() called on another thread is seen by the drain loop.
	 */
	private volatile boolean mWorkingFlag = false; 
	
	protected Dev2DevStatRequestSender(Dev2DevStatRequestStorage pRequestStorage) {
		
		mRequestStorage = pRequestStorage;
		
	}
			
	protected synchronized boolean start() {
		
		if (mRequestStorage == null || Dev2DevStat.WORKER_SERVER_URL == "" || mRequestStorage.size() <= 0) {
			return false;
		}
		
		if (mWorkingFlag) {
			return false;
		}
		
		// A stopped drain thread ends after its current request. It is waited for, so that it
		// neither drains beside the new one nor clears the new one's flag when it ends.
		if (mSendThread != null) {
			try {
				mSendThread.join();
			} catch (InterruptedException e) {
				return false;
			}
		}
		
		// The failure count restarts at each start(); a success within a run does not reset it.
		mAttemptsCount = 0;
		mWorkingFlag = true;
		mSendThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				while (mWorkingFlag && mRequestStorage.size() > 0 && mAttemptsCount <= MAX_SEND_REQUEST_ATTEMPTS_NUMBER) {
					// A failed head is not removed, and the storage refuses its duplicate, so the
					// same request is tried again next turn.
					if (!sendFirstRequest()) {
						CustomLog.d(TAG, "Unsuccess send request, attempt number " + mAttemptsCount + " from " + MAX_SEND_REQUEST_ATTEMPTS_NUMBER);
						mAttemptsCount++;
					}
				}
				
				// Cleared however the loop ends, so a later start() can run again.
				mWorkingFlag = false;
				
			}
		});
		
		mSendThread.setPriority(Thread.MIN_PRIORITY);
		mSendThread.start();
		
		CustomLog.d(TAG, "Start thread for send request (currently " + mRequestStorage.size() + " elements in request query");
		return true;
	}
	
	/**
	 * Does not wait: the thread finishes its current request before it sees the flag.
	 */
	protected void stop() {
		
		//try to stop thread
		if (mSendThread != null) {
			mWorkingFlag = false;			
		}
		
		CustomLog.d(TAG, "Trying to stop sending thread (currently " + mRequestStorage.size() + " elements in request query");
		
	}
	
	protected void sendRequest(final Dev2DevStatRequest pRequest, final Runnable onSuccessfull, final Runnable onFailed) {
		
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				
				URL url;
				HttpURLConnection connection = null;
				InputStream input = null;
				// Stays -1 if any step throws, which sends the request down the failure branch.
				int responseCode = -1;
				
				try {
					
					url = new URL(Dev2DevStat.WORKER_SERVER_URL + pRequest.RequestString);
					connection = (HttpURLConnection)url.openConnection();
					// No request method is set; setDoOutput(true) makes HttpURLConnection send a
					// POST, and without a body the request goes as GET.
					if (pRequest.Method.equals(Dev2DevStatRequest.Dev2DevStatRequestMethod.POST) && pRequest.PostData != null) {
						
						connection.setDoOutput(true);
						OutputStream os = connection.getOutputStream();
						os.write(pRequest.PostData);
						os.flush();
						
					}
					
					input = connection.getInputStream();
					
					// The response body is read to its end and discarded.
					while (input.read() >= 0) {}
					
					responseCode = connection.getResponseCode();
					
					if (input != null) {
						
						input.close();
						
					}
										
				} catch (IOException e) {
					CustomLog.e(Dev2DevStat.TAG, null, e);
				}
				
				finally 
				{
					
					if (connection != null) {
						connection.disconnect();
					}
					
					CustomLog.d(TAG, "Request response code is " + responseCode);
					
					// Only 200 counts as success. Connection errors, and statuses for which
					// getInputStream() throws, leave the code at -1.
					if (responseCode == HttpURLConnection.HTTP_OK) {
						CustomLog.d(TAG, "Request send successfully");
						try {
							if (onSuccessfull != null)
								onSuccessfull.run();
						} catch (Exception e) {
							
						}
					}
					else {
						if (pRequest.StorageOnFail) {
							CustomLog.d(TAG, "Request added to storage");
							// The storage drops duplicates and evicts its oldest entry when full.
							mRequestStorage.add(pRequest);	
						}
						
						try {
							if (onFailed != null)
								onFailed.run();
						} catch (Exception e) {
							
						}
					}
											
				}
				
			}
		};
		
		if (pRequest.RunInTheBackground) {
			Thread thread = new Thread(runnable);
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		}
		else
			runnable.run();		
		
	}
	
	private boolean sendFirstRequest() {
				
		final Dev2DevStatRequest request = mRequestStorage.element();
		// Forces inline sending, so the callback has set the result before it is returned; the
		// change stays on the stored request.
		request.RunInTheBackground = false;
		mSendFirstRequestResult = false;
		
		sendRequest(request, new Runnable() {
			
			@Override
			public void run() {
				mRequestStorage.remove(request);
				mSendFirstRequestResult = true;
			}
		}, null);
		
		return mSendFirstRequestResult;
	}
	

}
