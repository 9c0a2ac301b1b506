/*
 * Static entry point of an analytics client that collects game events and sends them to a server.
 * init loads saved state, builds the scheduler, request storage and sender, restores the three
 * batching caches, schedules the worker-server lookup and sends a user-update metric. onResume and
 * onSuspend then alternate: resume stamps the start time and, once a worker URL is known, starts
 * the sender; suspend stops it, queues a game-session metric and writes every cache to a private
 * file. Most on* methods build one signed request from getCurrentUnixTime and the stored level,
 * while purchases, accruals and custom events are batched first. init must run before anything
 * else.
 */
package com.elravo.gistat2;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.elravo.gistat2.log.CustomLog;
import com.elravo.helpers.CommonHelper;
import com.elravo.helpers.IOHelper;
import com.elravo.helpers.UDIDHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class Dev2DevStat
{
	// Constants
	public static final int GS_START_UNKNOWN = 0;
	public static final int GS_START_NEW = 1;
	public static final int GS_START_RESUMED = 2;
	public static final int GS_END_UNKNOW = 0;
	public static final int GS_END_SUSPENDED = 3;
	public static final int GS_END_CLOSED = 4;
	public static final int GS_END_TERMINATED = 5;
	public static final int TUTORIAL_COMPLEATED = 1;
	public static final int TUTORIAL_PASSED = 2;
	public static final String SN_FACEBOOK = "fb";
	public static final String SN_VK = "vk";
	public static final String SN_TWITTER = "twitter";
	public static final String SN_GPLUS = "gplus";
	public static final String SN_REASON_ACHIEVEMENT_DONE = "ad";
	public static final String SN_REASON_BUILDING_NEW = "bldnew";
	public static final String SN_REASON_BUILDING_UPGRADE = "bldupg";
	public static final String SN_REASON_COLLECTION_CHARGED = "colch";
	public static final String SN_REASON_HELP_REQUEST = "help";
	public static final String SN_REASON_LEVELUP = "levelup";
	public static final String SN_REASON_OTHER = "other";
	public static final String SN_REASON_QUEST = "quest";
	public static final String SN_REASON_SCREENSHOT = "ss";
	public static final String SN_REASON_REFERRAL_CODE_SHARED = "rcs";
	public static final String SN_REASON_START_PLAYING = "playing";
	
	// Internal constants
	static final int SDK_VERSION = 201;
	/**
	 * Main servers are asked in order for the worker URL, and MAIN_SERVER_URL_INDEX moves past one
	 * whose connection fails. init resets the index to 0, and with a single entry in the list
	 * there is no fallback.
	 */
	static final String[] MAIN_SERVER_URLS = 
	{
	  "http://sdknode-1.dev-2-dev.com:8090/"
	};
	
	static int MAIN_SERVER_URL_INDEX = 0;
	
	/**
	 * Base URL of the worker server, filled asynchronously by the lookup job in
	 * initWorkerServerList. An empty string means it is not known yet, and the resume job waits
	 * for it before starting the sender.
	 */
	static String WORKER_SERVER_URL = "";
	/**
	 * Keys into mValuesForDelayedMetrics, the map that is persisted under SHARE_DELAYED.
	 */
	private static final String DV_CURRENT_LEVEL = "current_level";
	private static final String DV_RESUME_TIME = "resume_time";
	private static final String DV_DEVICE_INFO_TIME = "device_info_time";
	private static final String DV_INGAME_PAYMENT_DAY = "ingame_payment_day";
	/**
	 * Handed to the request storage constructor in init.
	 */
	static final long MAX_REQUEST_LIMIT = 500;
	/**
	 * Divisor for getCurrentUnixTimeDay; for example, 172800 seconds gives day 2.
	 */
	static final long SEC_PER_DAY = 86400;
	
	// METRICS
	static final String METRIC_INSTALLATION = "is";
	static final String METRIC_USER_UPDATE = "uu";
	static final String METRIC_GAMESESSION = "gs";
	static final String METRIC_ONLINE = "on";
	static final String METRIC_LEVELUP = "lu";
	static final String METRIC_REAL_PAYMENT = "rp";
	static final String METRIC_INGAME_PURCHASE = "ip";
	static final String METRIC_SN_POST = "sp";
	static final String METRIC_SN_CONNECT = "sc";
	static final String METRIC_TUTORIAL = "tu";
	static final String METRIC_CURRENCY_ACCRUAL = "ca";
	static final String METRIC_DEVICE_INFO = "di";
	static final String METRIC_CUSTOM_EVENT = "ce";
	static final String METRIC_GAME_PAYMENT = "gp";
	
	// Stored data identifiers
	static final String SHARE_REQUEST = "GIStatRequestStorage" + SDK_VERSION;
	static final String SHARE_DELAYED = "GIStatDelayedStorage" + SDK_VERSION;
	static final String SHARE_PURCHASES = "GIStatPurchasesStorage" + SDK_VERSION;
	static final String SHARE_ACCRUAL = "GIStatAccrualStorage" + SDK_VERSION;
	static final String SHARE_EVENT = "GIStatEventStorage" + SDK_VERSION;
	static final String SHARE_URL = "GIStatURLStorage" + SDK_VERSION;
	
	// Timeout constant
	static final long TIMEOUT_CUSTOM_EVENT = 60000*2;
	static final long TIMEOUT_INGAME_PURCHASES = 60000*2;
	static final long TIMEOUT_PREMIUM_ACCRUAL = 60000*2;
	/**
	 * Unlike the timeouts above, this is 1209600, which is fourteen times SEC_PER_DAY, so it is
	 * counted in seconds rather than milliseconds.
	 */
	static final long TIMEOUT_DEVICE_INFO = 60*60*24*14;
	
	static final String TAG = Dev2DevStat.class.getSimpleName();
	/**
	 * Event ID given to the latest onResume, paired with the onSuspend ID in the game-session
	 * metric.
	 */
	private static int mSessionStartEventID = 0; 
	
	private static Dev2DevStatRequestSender mRequestSender;
	private static Dev2DevStatRequestStorage mRequestStorage;
	private static Context mContext;
	protected static String mApplicationKey = "";
	protected static String mApplicationSecretKey = "";
	/**
	 * Defaults come from initDelayedValues, but a successful load replaces the whole map.
	 */
	protected static HashMap<String, Long> mValuesForDelayedMetrics = new HashMap<String, Long>();
	protected static boolean mFirstStarted = false;
	/**
	 * The scheduler must exist before any of the three caches is built or initialized, because
	 * each of them adds a job to it.
	 */
	protected static Dev2DevStatScheduler mScheduler = null; 
	protected static Dev2DevStatIngamePurchase mPurchases = null;
	protected static Dev2DevStatPremiumAccrual mAccrual = null;
	protected static Dev2DevStatCustomEvent mEvents = null;
	private static String mCustomUDID;	
	
	/**
	 * Guards onResume and onSuspend so that repeated calls of the same method are ignored until
	 * the other one runs. UNKNOWN lets whichever call comes first proceed.
	 */
	private enum SDKShutdownState
	{
		UNKNOWN,
		RESUMED,
		SUSPENDED
	}
	
	private static SDKShutdownState SDK_SHUTDOWN_STATE = SDKShutdownState.UNKNOWN;
	
	
	/**
	 * Must be called before any other method. The scheduler is created before the caches because
	 * their initialize methods add jobs to it, and the storage is built before the sender that
	 * wraps it. Any exception is only logged, which can leave later fields unset.
	 */
	public static void init(Context pContext, String pApplicationKey,
			String pApplicationSecretKey)
	{
		try
		{
			MAIN_SERVER_URL_INDEX = 0;
			// Saving needed parameters from constructor
			mContext = pContext;
			mApplicationKey = pApplicationKey;
			mApplicationSecretKey = pApplicationSecretKey;
			mCustomUDID = UDIDHelper.getCustomUDID(mContext);

			// Loading data from disk
			initDelayedValues();
			loadDelayedValues();
			saveDelayedValues();

			// Creating new instance of request scheduler
			mScheduler = Dev2DevStatScheduler.create();

			// Initiating request storage and request sender
			mRequestStorage = new Dev2DevStatRequestStorage(MAX_REQUEST_LIMIT);
			mRequestStorage.load(mContext, SHARE_REQUEST);
			mRequestSender = new Dev2DevStatRequestSender(mRequestStorage);

			// Loading in-game purchases cache or initiating
			try
			{
				// Deserialization does not run this constructor, so initialize is called
				// explicitly to schedule the periodic send job. A missing or unreadable file falls
				// back to a fresh object, whose constructor schedules the job itself.
				mPurchases = (Dev2DevStatIngamePurchase) IOHelper
						.loadObjectFromFile(pContext, SHARE_PURCHASES);
				mPurchases.initialize();
			} catch (Exception e)
			{
				mPurchases = new Dev2DevStatIngamePurchase();
			}

			// Loading premium accrual cache or initiating
			try
			{
				mAccrual = (Dev2DevStatPremiumAccrual) IOHelper
						.loadObjectFromFile(pContext, SHARE_ACCRUAL);
				mAccrual.initialize();
			} catch (Exception e)
			{
				mAccrual = new Dev2DevStatPremiumAccrual();
			}

			// Loading custom events cache or initiating
			try
			{
				mEvents = (Dev2DevStatCustomEvent) IOHelper
						.loadObjectFromFile(pContext, SHARE_EVENT);
				mEvents.initialize();
			} catch (Exception e)
			{
				mEvents = new Dev2DevStatCustomEvent();
			}

			// Init worker server
			Dev2DevStat.initWorkerServerList(null);

			// Send information about user changes
			Dev2DevStat.onUpdateUserData();

		} catch (Exception e)
		{
			CustomLog.e(TAG, null, e);
		}
	}
	
	/**
	 * Schedules one job that asks the current main server for the worker URL. pRequest is null on
	 * the first call, so a signed request is built; a retry after a failed connection passes that
	 * same request on to the next main server.
	 */
	protected static void initWorkerServerList(final String pRequest)
	{
		Dev2DevStatSchedulerRunnable jobRunnable = new Dev2DevStatSchedulerRunnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Starts from the cached URL, or from an empty string if none was saved; the
					// response below replaces it only when the response is valid.
					Dev2DevStat.WORKER_SERVER_URL = (String)IOHelper.loadObjectFromFile(Dev2DevStat.mContext, Dev2DevStat.SHARE_URL);
				}
				catch(Exception e)
				{
					WORKER_SERVER_URL = "";
				}
				
				URLConnection urlConnection = null;
				Map<String, String> params = new HashMap<String, String>();
				params.put(Dev2DevStatRequestBuilder.PARAM_APPKEY, String.valueOf(mApplicationKey));
				params.put(Dev2DevStatRequestBuilder.PARAM_FUNCTION, "get_worker_server_url");
				String request = pRequest;
				if(pRequest == null)
				{
					request = Dev2DevStatRequestBuilder.buildSignedRequest(params, String.valueOf(mApplicationKey), mApplicationSecretKey);
				}
				
				// URL for getting the worker server address
				StringBuilder url = new StringBuilder();
				url.append(MAIN_SERVER_URLS[MAIN_SERVER_URL_INDEX]).append(Dev2DevStatRequestBuilder.PATH_WEB)
						.append(request);

				try
				{
					CustomLog.e(TAG, url.toString());
					urlConnection = new URL(url.toString())
							.openConnection();

				} catch (Exception e)
				{
					CustomLog.e(TAG, null, e);
					// Falling back to the next main server, if any
					if (MAIN_SERVER_URL_INDEX < MAIN_SERVER_URLS.length - 1)
					{
						MAIN_SERVER_URL_INDEX++;
						initWorkerServerList(request);
						return;
					}
				}

				// Lines are joined with no separator, so the whole response body must be a single
				// URL.
				StringBuilder result = new StringBuilder();
				try (InputStream inStream = urlConnection.getInputStream();
						BufferedReader rd = new BufferedReader(
								new InputStreamReader(inStream)))
				{
					String line;
					while ((line = rd.readLine()) != null)
					{
						result.append(line);
					}
				} catch (Exception e)
				{
					CustomLog.e(TAG, null, e);
				}
				
				if (result.toString().matches("http\\:\\/\\/\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\:\\d{2,5}"))
				{
					if (WORKER_SERVER_URL != "" && WORKER_SERVER_URL != result.toString())
					{
						WORKER_SERVER_URL =result.toString();
					}
					else
					{
						WORKER_SERVER_URL = result.toString();
					}
				}
				else
				{
					CustomLog.e(TAG, "Can't receive worker server url.");
				}
			}
		};
		mScheduler.addJob(new Dev2DevStatSchedulerJob(jobRunnable, 0, 0, false));
	}
	
	/**
	 * Init hashmap with delayed values
	 */
	protected static void initDelayedValues()
	{
		// The level defaults to 1, so getCurrentLevel has a value before any onLevelUp. A resume
		// time of zero means that no session is open.
		mValuesForDelayedMetrics.put(DV_CURRENT_LEVEL, 1l);
		mValuesForDelayedMetrics.put(DV_RESUME_TIME, 0l);
		mValuesForDelayedMetrics.put(DV_DEVICE_INFO_TIME, 0l);
		mValuesForDelayedMetrics.put(DV_INGAME_PAYMENT_DAY, 0l);
	}

	/**
	 * Save hashmap with delayed values
	 */
	protected static void saveDelayedValues()
	{
		try
		{
			// Errors are only logged, so a failed save loses the changes made since the last
			// successful one.
			IOHelper.saveObjectToFile(mContext, mValuesForDelayedMetrics,
					SHARE_DELAYED, Context.MODE_PRIVATE);
		} catch (IOException e)
		{
			CustomLog.e(TAG, null, e);
		}
	}

	/**
	 * Load hashmap with delayed values
	 */
	protected static void loadDelayedValues()
	{
		try
		{
			// Replaces the map wholesale instead of merging into it, so the keys are exactly those
			// that were stored. On failure the defaults stay and the error is logged.
			mValuesForDelayedMetrics = (HashMap) IOHelper
					.loadObjectFromFile(mContext, SHARE_DELAYED);
		} catch (Exception e)
		{
			CustomLog.e(TAG, null, e);
		}
	}

	
	/**
	 * Call when user session starts
	 */
	public static void onResume()
	{
		Dev2DevStat.onResume(0);
	}

	
	/**
	 * Call when user session starts
	 * @param pEventID
	 */
	public static void onResume(int pEventID)
	{
		try
		{
			// A second onResume without an onSuspend in between does nothing.
			if (!SDK_SHUTDOWN_STATE.equals(SDKShutdownState.RESUMED))
			{
				SDK_SHUTDOWN_STATE = SDKShutdownState.RESUMED;

				// Loading unsent request from storage
				mRequestStorage.load(mContext, SHARE_REQUEST);

				// Saving current time in delayed values, will use it when user
				// calls onSuspend function
				mValuesForDelayedMetrics.put(DV_RESUME_TIME,
						getCurrentUnixTime());

				// Loading in-game purchase data from temp file, if any
				try
				{
					// Unlike init, this does not call initialize. The job scheduled in init still
					// sends this object, because it reads Dev2DevStat.mPurchases when it runs.
					mPurchases = (Dev2DevStatIngamePurchase) IOHelper
							.loadObjectFromFile(mContext, SHARE_PURCHASES);
				} catch (Exception e)
				{
					// No file yet: the current purchases stay, as in init
				}

				// Saving game session start id
				mSessionStartEventID = pEventID;

				// Scheduling
				if (CommonHelper.checkInternetConnection(mContext))
				{
					onUserOnlineState();
					// On each run, this job checks whether the lookup job has filled
					// WORKER_SERVER_URL. Once it has, the job starts the sender, sends pending
					// accruals once and removes itself; until then the check keeps repeating.
					mScheduler.addJob(new Dev2DevStatSchedulerJob(
							new Dev2DevStatSchedulerRunnable()
							{
								@Override
								public void run()
								{
									if (WORKER_SERVER_URL != "")
									{
										// Starting request sender
										mRequestSender.start();

										// Sending premium accrual data if need
										try
										{
											mAccrual.send();
										} catch (Exception e)
										{
											CustomLog.e(TAG, null, e);
										}

										// Remove job from scheduler
										mScheduler
												.removeJob(getSchedulerJob());
									}
								}
							}, 0, 2000, true));
				}

			}
		} catch (Exception e)
		{
			CustomLog.e(TAG, null, e);
		}
	}
	

	/**
	 * Call when user session stops or paused
	 * @param pEventID
	 */
	public static void onSuspend(int pEventID)
	{
		try
		{
			// The game-session request is added to storage before the save, and the resume time is
			// zeroed, so a later onGamesessionEvent without a new resume queues nothing.
			if (!SDK_SHUTDOWN_STATE.equals(SDKShutdownState.SUSPENDED))
			{
				SDK_SHUTDOWN_STATE = SDKShutdownState.SUSPENDED;

				// Stopping request sender
				mRequestSender.stop();

				// Adding onGamesessionEvent to request storage
				onGamesessionEvent(mSessionStartEventID, pEventID);

				// Clear delayed value
				mValuesForDelayedMetrics.put(DV_RESUME_TIME, 0l);

				// Saving data
				mRequestStorage.save(mContext, SHARE_REQUEST);
				saveDelayedValues();
				// Each cache is serialized whole to its own file, and init and onResume read these
				// files back.
				IOHelper.saveObjectToFile(mContext, mPurchases, SHARE_PURCHASES,
						Context.MODE_PRIVATE);
				IOHelper.saveObjectToFile(mContext, mAccrual, SHARE_ACCRUAL,
						Context.MODE_PRIVATE);
				IOHelper.saveObjectToFile(mContext, mEvents, SHARE_EVENT,
						Context.MODE_PRIVATE);
			}
		} 
		catch (Exception e) 
		{
			CustomLog.e(TAG, null, e);
		}
	}

	
	/**
	 * Call to send custom event signal
	 * @param pEventName
	 */
	public static void onCustomEvent(String pEventName)
	{
		// The event is counted in the current five-minute bucket and sent in a batch by the job in
		// Dev2DevStatCustomEvent.
		mEvents.put(pEventName);
	}

	
	/**
	 * Call to send premium currency accrual
	 * @param pAmount
	 * @param pReason
	 */
	public static void onPremiumСurrencyAccrual(float pAmount, String pReason)
	{
		// Batched by Dev2DevStatPremiumAccrual; the resume job calls its send once the worker URL
		// is known.
		mAccrual.put(pAmount, pReason);
	}

	
	/**
	 * Send installation metric signal
	 */
	public static void onInstallationCompleated()
	{
		// Resolution is written as height then width in pixels, for example 1920x1080, and is
		// followed by the density in dpi. onUpdateUserData sends the same fields under the
		// user-update metric.
		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		d.getMetrics(outMetrics);
		StringBuilder deviceResolution = new StringBuilder();
		deviceResolution.append(outMetrics.heightPixels).append("x")
				.append(outMetrics.widthPixels);

		String dataRequest = Dev2DevStatRequestBuilder
				.buildSignedRequest(METRIC_INSTALLATION, getCurrentUnixTime(),
						getCurrentLevel(), Locale.getDefault().toString(),
						Build.MODEL, Build.VERSION.RELEASE,
						deviceResolution.toString(), String
								.valueOf(outMetrics.densityDpi));
		
		mRequestSender.sendRequest(
				new Dev2DevStatRequest(dataRequest, true, true), null, null);
	}


	/**
	 * Send user update metric signal
	 */
	private static void onUpdateUserData()
	{
		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		d.getMetrics(outMetrics);
		StringBuilder deviceResolution = new StringBuilder();
		deviceResolution.append(outMetrics.heightPixels).append("x")
				.append(outMetrics.widthPixels);

		String dataRequest = Dev2DevStatRequestBuilder
				.buildSignedRequest(METRIC_USER_UPDATE, getCurrentUnixTime(),
						getCurrentLevel(), Locale.getDefault().toString(),
						Build.MODEL, Build.VERSION.RELEASE,
						deviceResolution.toString(), String
								.valueOf(outMetrics.densityDpi));
		
		mRequestSender.sendRequest(
				new Dev2DevStatRequest(dataRequest, true, true), null, null);
	}
	
	
	/**
	 * Send user online state metric signal
	 */
	private static void onUserOnlineState()
	{
		// Sent on every onResume that finds an internet connection.
		String dataRequest = Dev2DevStatRequestBuilder
				.buildSignedRequest(METRIC_ONLINE, getCurrentUnixTime(),
						getCurrentLevel());
		mRequestSender.sendRequest(
				new Dev2DevStatRequest(dataRequest, true, true), null, null);
	}
	
	
	/**
	 * Call to send in-game purchase data
	 * @param pPurchaseId
	 */
	public static void onIngamePurchase(String pPurchaseId)
	{
    Log.d("GIStat", "onInGamePurchase(" + pPurchaseId + ")");
		// The level is narrowed to int because it serves as the key of the purchase map.
		mPurchases.put((int)getCurrentLevel(), pPurchaseId);
	}

	
	/**
	 * Send new level information to analytics system 
	 * @param pLevel
	 */
	public static void onLevelUp(long pLevel)
	{
		// Stored first so that getCurrentLevel returns the new level for both the request's level
		// field and its payload. The value reaches disk only at the next saveDelayedValues, in
		// onSuspend or init.
		mValuesForDelayedMetrics.put(DV_CURRENT_LEVEL, pLevel);
		String dataRequest = Dev2DevStatRequestBuilder.buildSignedRequest(
				METRIC_LEVELUP, getCurrentUnixTime(),
				getCurrentLevel(), Long.toString(getCurrentLevel()));
		mRequestSender.sendRequest(
				new Dev2DevStatRequest(dataRequest, true, true), null, null);
	}
	
	
	/**
	 * Call if user compleat or pass tutorial
	 * @param pCode
	 */
	public static void onTutorialCompleated(int pCode)
	{
		String dataRequest = Dev2DevStatRequestBuilder.buildSignedRequest(
				METRIC_TUTORIAL, getCurrentUnixTime(),
				getCurrentLevel(), Integer.toString(pCode));
		mRequestSender.sendRequest(
				new Dev2DevStatRequest(dataRequest, true, true), null, null);
	}
	
	
	/**
	 * Send data about real payment
	 * @param pPaymentId
	 * @param pInAppPrice
	 * @param pInAppName
	 * @param pInAppCurrencyAmount
	 * @param pInAppCurrencyISOCode
	 * @param pInAppActionModifier
	 */
	public static void onRealPayment(String pPaymentId, float pInAppPrice, String pInAppName,
			float pInAppCurrencyAmount, String pInAppCurrencyISOCode, float pInAppActionModifier)
	{
		// Float arguments become strings through String.valueOf; for example, 0.99f gives "0.99".
		String dataRequest = Dev2DevStatRequestBuilder.buildSignedRequest(
				METRIC_REAL_PAYMENT, getCurrentUnixTime(),
				getCurrentLevel(), pPaymentId, String.valueOf(pInAppPrice), pInAppName, 
				String.valueOf(pInAppCurrencyAmount), pInAppCurrencyISOCode, String.valueOf(pInAppActionModifier));
		Dev2DevStatRequest request = new Dev2DevStatRequest(dataRequest, true, true);
		mRequestSender.sendRequest(request, null, null);
	}
	
	
	/**
	 * Send social network connect metric signal
	 * @param pNetworkName
	 */
	public static void onSocialNetworkConnect(String pNetworkName)
	{
		String dataRequest = Dev2DevStatRequestBuilder.buildSignedRequest(
				METRIC_SN_CONNECT, getCurrentUnixTime(),
				getCurrentLevel(), pNetworkName);
		mRequestSender.sendRequest(
				new Dev2DevStatRequest(dataRequest, true, true), null, null);
	}
	
	/**
	 * Send social network post metric signal
	 * @param pNetworkName
	 * @param pReason
	 */
	public static void onSocialNetworkPost(String pNetworkName, String pReason)
	{
		String dataRequest = Dev2DevStatRequestBuilder.buildSignedRequest(
				METRIC_SN_POST, getCurrentUnixTime(),
				getCurrentLevel(), pNetworkName, pReason);
		mRequestSender.sendRequest(
				new Dev2DevStatRequest(dataRequest, true, true), null, null);
	}
	
	
	/**
	 * Send game session metric signal
	 * @param pStartEventID
	 * @param pEndEventID
	 */
	private static void onGamesessionEvent(int pStartEventID, int pEndEventID)
	{
		long lastResumeTime = mValuesForDelayedMetrics.get(DV_RESUME_TIME);
		
		// Zero means there was no resume since the last suspend, so nothing is queued. Example: a
		// resume at 1000 and a suspend at 1600 give a length of 600, timestamped at 1000, the
		// session start.
		if(lastResumeTime > 0)
		{
			long lastGameSessionLength = getCurrentUnixTime() - lastResumeTime;
			
			String dataRequest = Dev2DevStatRequestBuilder.buildSignedRequest(
					METRIC_GAMESESSION, lastResumeTime,
					getCurrentLevel(), Long.toString(lastGameSessionLength),
					String.valueOf(pStartEventID), String.valueOf(pEndEventID));
			
      // Added directly to storage rather than sent, because onSuspend has already stopped the
      // sender; onSuspend saves the storage right after this call.
      if(mRequestStorage.add(new Dev2DevStatRequest(dataRequest,
          true, true)))
      {
        CustomLog.d(TAG, "game session request added");
      }
		}	
	}
	
	
	/**
	 * Return unsended request count
	 * @return
	 */
	public static int getUnsendedRequestCount()
	{
		return mRequestStorage.size();
	}
	
	
	/***
	 * Delegate class for time management
	 *
	 */
	public static interface TimeDelegate
	{
		public long getCurrentUnixTime();
	}
	/** Reference to delegate that could have new implementation */
	static TimeDelegate timeDelegate = null;
	
	/**
	 * Affects every metric timestamp and the custom-event buckets. It does not affect the purchase
	 * throttle in Dev2DevStatIngamePurchase, which reads System.currentTimeMillis.
	 */
	public static void setTimeDelegate(TimeDelegate _timeDelegate)
	{
		CustomLog.d(TAG, "setup custom time delegate");
		timeDelegate = _timeDelegate;
	}
	
	/**
	 * Return application key
	 * @return
	 */
	protected static String getAppKey()
	{
		return mApplicationKey;
	}
	
	
	/**
	 * Return application secret key
	 * @return
	 */
	protected static String getSecretKey()
	{
		return mApplicationSecretKey;
	}
	
	
	/**
	 * Return custom udid
	 * @return
	 */
	protected static String getCustomUDID()
	{
		return mCustomUDID;
	}
	
	
	/**
	 * Return current level
	 * @return
	 */
	protected static long getCurrentLevel()
	{
		// Unboxes the stored Long. The value is 1 until onLevelUp or a loaded map changes it.
		return mValuesForDelayedMetrics.get(DV_CURRENT_LEVEL);
	}
	
	
	/**
	 * Return unix time
	 * @return
	 */
	protected static long getCurrentUnixTime()
	{
	  // Every timestamp sent by this class and by the batching classes passes through here.
	  return ((timeDelegate != null) ? timeDelegate.getCurrentUnixTime() : CommonHelper.getCurrentUnixTime());
	}
	
	
	/**
	 * Return day time in unix format
	 * @return
	 */
	protected static long getCurrentUnixTimeDay()
	{
		return (getCurrentUnixTime() / SEC_PER_DAY);
	}
	
	
	/**
	 * Return request sender instance
	 * @return
	 */
	protected static Dev2DevStatRequestSender getRequestSender()
	{
		return mRequestSender;
	}
	
	
	/**
	 * Return request storage instance 
	 * @return
	 */
	protected static Dev2DevStatRequestStorage getRequestStorage()
	{
		return mRequestStorage;
	}

}
