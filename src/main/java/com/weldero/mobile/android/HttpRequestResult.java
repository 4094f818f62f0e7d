/*
 * Holds the outcome of one HTTP request: the status code, the body text, an error message and the
 * response headers, set through the constructor or setters and read through getters and
 * has-checks.
 */
package com.weldero.mobile.android;

import java.util.List;
import java.util.Map;

public class HttpRequestResult {

	public static final String UNKNOWN_ERROR = "Unknown error";

	/**
	 * -1 means no status was received.
	 */
	private int mResponseCode = -1;
	private String mResponseBody = null;
	private String mErrorString = null;
	private Map<String, List<String>> mResponseHeaders = null;

	public HttpRequestResult() {

	}

	public HttpRequestResult(int responseCode, String response, String errorString, Map<String, List<String>> responseHeaders) {
		mResponseCode = responseCode;
		mResponseBody = response;
		mErrorString = errorString;
		mResponseHeaders = responseHeaders;
	}

	public int getResponseCode() {
		return mResponseCode;
	}

	public void setResponseCode(int responseCode) {
		this.mResponseCode = responseCode;
	}

	public String getResponseBody() {
		return mResponseBody;
	}

	public void setResponseBody(String responseBody) {
		this.mResponseBody = responseBody;
	}

	public String getErrorString() {
		// Never returns null: a null or empty message is reported as UNKNOWN_ERROR, even when
		// hasError returns false.
		if (!StringUtil.isNullOrEmpty(mErrorString))
			return mErrorString;
		else
			return UNKNOWN_ERROR;
	}

	public void setErrorString(String errorString) {
		this.mErrorString = errorString;
	}

	public boolean hasError() {
		// Uses StringUtil.isNullEmptyOrNullValue, a different helper from the one getErrorString
		// uses.
		return !StringUtil.isNullEmptyOrNullValue(mErrorString);
	}

	public boolean hasResponseBody() {
		return !StringUtil.isNullEmptyOrNullValue(mResponseBody);
	}

	public void setResponseHeaders(Map<String, List<String>> httpHeaders) {
		mResponseHeaders = httpHeaders;
	}

	public Map<String, List<String>> getResponseHeaders() {
		return mResponseHeaders;
	}

	public boolean hasResponseHeaders() {
		// An empty header map still counts as present; only null does not.
		return mResponseHeaders != null;
	}
}
