/*
 * Builds the query string for a stats request and signs it. The first overload fills a map with
 * app key, custom id, current level, time, metric and positional parameters, then calls the
 * second. That one sorts the keys case-insensitively, joins the URL-encoded key=value pairs with
 * no separator, appends the secret key and hashes the result with MD5. It then returns
 * "?k=v&...&s=signature" with pairs in the map's own order, or null if encoding throws.
 */
package com.elravo.gistat2;

import com.elravo.gistat2.log.CustomLog;
import com.elravo.helpers.CommonHelper;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public final class Dev2DevStatRequestBuilder {
	
	//parameters names
	static final String PARAM_TIME = "t";
	/**
	 * Positional parameters become p0, p1, and so on.
	 */
	static final String PARAM_PARAM_PREFIX = "p";
	static final String PARAM_FUNCTION = "f";
	static final String PARAM_SIGNATURE = "s";
	static final String PARAM_APPKEY = "id";
	static final String PARAM_CUSTOM_UDID = "uid";
	static final String PARAM_LEVEL = "l";
	static final String PARAM_METRIC = "m";
		
	//path request names
	static final String PATH_WEB = "web/";
	
	protected static String buildSignedRequest(String pMetric, long pTime, long pLevel, String... pParams) {
		
		Map<String, String> map = new HashMap<String, String>();
		
		map.put(PARAM_APPKEY, Dev2DevStat.getAppKey());
		map.put(PARAM_CUSTOM_UDID, Dev2DevStat.getCustomUDID());
		map.put(PARAM_LEVEL, Long.toString(Dev2DevStat.getCurrentLevel()));
		map.put(PARAM_TIME, Long.toString(pTime));
		map.put(PARAM_METRIC, pMetric);
		
		int paramCount = pParams.length;
		// For example, params "a" and "b" add p0=a and p1=b.
		for (int i = 0; i < paramCount; i++)
			map.put(PARAM_PARAM_PREFIX.concat(Integer.toString(i)), pParams[i]);
		
		return buildSignedRequest(map, Dev2DevStat.getAppKey(), Dev2DevStat.getSecretKey());
		
	}
	
	protected static String buildSignedRequest(Map<String, String> pParams, String pApplicationKey, String pApplicationSecretKey) {
		
		StringBuffer strToMD5 = new StringBuffer();
		// Keys that differ only in case collapse into one entry here, so only one of them is
		// signed.
		TreeMap<String, String> sortedParameters = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		sortedParameters.putAll(pParams);
				
		try {
			
			//building signature
			for(String key : sortedParameters.keySet()) {
				strToMD5.append(URLEncoder.encode(key, "utf-8"));
				strToMD5.append("=");
				strToMD5.append(URLEncoder.encode(sortedParameters.get(key), "utf-8"));
			}
			
		} catch (Exception e) {
			CustomLog.e(Dev2DevStat.TAG, null, e);
			return null;
		}
		
		// The secret key is only hashed, never written into the output.
		strToMD5.append(pApplicationSecretKey);
		String signature = CommonHelper.getMD5(strToMD5.toString());
		
		//building result string
		StringBuffer result = new StringBuffer();
		
		result.append('?');
		
		try {
			// A HashMap gives no set order, so the emitted pairs need not follow the signed order.
			// Each pair ends with '&', so the signature follows the last one directly.
			for(Map.Entry<String, String> entry : pParams.entrySet()) {
				result.append(URLEncoder.encode(entry.getKey(), "utf-8"));
				result.append('=');
				result.append(URLEncoder.encode(entry.getValue(), "utf-8"));
				result.append('&');
			}
		} catch (Exception e) {
			CustomLog.e(Dev2DevStat.TAG, null, e);
			return null;
		}
		
		result.append(PARAM_SIGNATURE);
		result.append('=');
		result.append(signature);
		
		return result.toString();
		
	}
			
}
