/*
 * Holds one request to the stats server: method, query string, whether it runs on its own thread,
 * whether a failed send keeps it for retry, and an optional gzip-compressed body. equals() and
 * hashCode() treat requests with equal string, method and body as one, which lets a set-based
 * store refuse duplicates.
 */
package com.elravo.gistat2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;
import java.util.zip.GZIPOutputStream;

public final class Dev2DevStatRequest implements Serializable {

	private static final long serialVersionUID = 1L;
	
	//constants
	protected static enum Dev2DevStatRequestMethod {GET, POST};
	
	//variables
	protected String RequestString;
	protected Dev2DevStatRequestMethod Method;
	
	protected boolean RunInTheBackground;
	protected boolean StorageOnFail;
	protected byte[] PostData = null;
	
	protected Dev2DevStatRequest(Dev2DevStatRequestMethod pMethod, String pRequestString, boolean pRunInTheBackground, boolean pStorageOnFail) {
		
		Method = pMethod;
		RequestString = pRequestString;
		RunInTheBackground = pRunInTheBackground;
		StorageOnFail = pStorageOnFail;
		
	}
	
	/**
	 * Method defaults to GET.
	 */
	protected Dev2DevStatRequest(String pRequestString, boolean pRunInTheBackground, boolean pStorageOnFail) {
		
		this(Dev2DevStatRequestMethod.GET, pRequestString, pRunInTheBackground, pStorageOnFail);
		
	}
	
	protected void setPostData(String pString) throws IOException {
		// getBytes() encodes with the platform default charset.
		setPostData(pString.getBytes());
	}
	
	/**
	 * Replaces any earlier body with the gzip-compressed bytes of pData.
	 */
	protected void setPostData(byte[] pData) throws IOException {
		
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(os);
		
		gzip.write(pData);
		gzip.flush();
		// close() writes the gzip trailer, so it must come before toByteArray(), or the body would
		// be cut short.
		gzip.close();
		
		PostData = os.toByteArray();
		
		os.close();
		
	}
	
	/**
	 * Requests with the same request string, method and post data are one request.
	 */
	@Override
	public boolean equals(Object pObject) {
		if (!(pObject instanceof Dev2DevStatRequest)) {
			return false;
		}
		Dev2DevStatRequest request = (Dev2DevStatRequest) pObject;
		return Objects.equals(RequestString, request.RequestString) && Method == request.Method && Arrays.equals(PostData, request.PostData);
	}
	
	@Override
	public int hashCode() {
		// Equal requests give equal hashes; the two flags take no part in either equals() or
		// hashCode().
		return Objects.hash(RequestString, Method) * 31 + Arrays.hashCode(PostData);
	}
	
}
