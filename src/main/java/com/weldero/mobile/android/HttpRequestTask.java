/*
 * Performs one HTTP request on a background thread and hands an HttpRequestResult to a callback on
 * the UI thread. Options travel as a positional string array: URL, method, body, content type,
 * token, read timeout and a no-headers flag, followed by any number of "name;value" extra headers.
 * Builder fills that array and starts the task. doTheRequest adds session authentication from
 * AWContainerApp, sends the body, reads the body of 200 responses, and copies their cookies into
 * the app and the WebView cookie store. It then sets the session's gateway-reachability flag
 * according to whether the exchange completed.
 */
package com.weldero.mobile.android;

import android.os.AsyncTask;
import android.webkit.CookieManager;

import com.weldero.mobile.android.appControllers.GatewayReachabilityController;
import com.weldero.mobile.android.appControllers.ServerController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class HttpRequestTask extends AsyncTask<String, Void, HttpRequestResult> {
	private static final String TAG = "HttpRequestTask";
	private static final String OTAG_TOKEN_HEADER = "otagtoken";
	private static final String ACCEPT_LANGUAGE = "Accept-Language";
	public static final String HTTP_POST = "POST";
	private static final int READ_BUF_SIZE = 16384; // size 16k
	private static final int READ_TIMEOUT = 10000; // 10 sec
	private static final int CONNECT_TIMEOUT = 15000; // 15 sec
	public static final String CONTENT_APPLICATION_JSON = "application/json;charset=utf-8";

	private HttpRequestCallback mCallback = null;
	/**
	 * Each task creates its own ServerController; here it is used only to look up the server
	 * address when storing cookies.
	 */
	ServerController mServerController = new ServerController();

	public interface HttpRequestCallback {
		void OnComplete(HttpRequestResult result);
	}

	public HttpRequestTask() {
	}

	public void executeTask(String... requestString) {
		// Runs on the thread pool, so several requests can proceed in parallel instead of one
		// after another.
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestString);
	}

	public void setCallback(HttpRequestCallback theCallback) {
		mCallback = theCallback;
	}

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected HttpRequestResult doInBackground(String... params) {
		HttpRequestResult result = new HttpRequestResult();
		try {
			result = doTheRequest(params);
		} catch (IOException ioException) {
			result.setErrorString(ioException.getMessage());
			DebugLog.d(TAG, ioException.getLocalizedMessage());
		}
		return result;
	}

	@Override
	protected void onPostExecute(HttpRequestResult result) {
		// A cancelled task skips the callback, so a cancelled request reports nothing.
		if (mCallback != null && !isCancelled())
			mCallback.OnComplete(result);
	}

	private HttpRequestResult doTheRequest(String... params) throws IOException {
		HttpURLConnection urlConnection = null;
		String reqUrl = null;
		String reqMethod = null;
		String reqBody = null;
		String reqContentType = null;
		String reqOTAGToken = null;
		String reqTimeout = null;
		Map<String, String> reqHeaders = new HashMap<String, String>();
		Boolean noheaders = false;
		int pcount = params.length;
		HttpRequestResult result = new HttpRequestResult();

		// With fewer than two parameters no request is made, and the result has code -1, no body
		// and no error message.
		if (pcount >= 2) {
			try {
				reqUrl = params[0];
				reqMethod = params[1];
				if (pcount >= 3)
					reqBody = params[2];
				if (pcount >= 4)
					reqContentType = params[3];
				if (pcount >= 5)
					reqOTAGToken = params[4];
				if (pcount >= 6)
					reqTimeout = params[5];
				// parseBoolean is true only for "true" in any letter case. Null, which Builder
				// passes when setNoHeaders is never called, means authentication headers are
				// added.
				if (pcount >= 7)
					noheaders = Boolean.parseBoolean(params[6]);
				if (pcount >= 8) {
					// extra headers are passed as "name;value"
					for (int i = 7; i < params.length; i++) {
						if (params[i] != null) {
							// The split is at the first semicolon, so "X-Id;a;b" gives the name
							// "X-Id" and the value "a;b". An entry with no semicolon makes indexOf
							// return -1 and substring throw, and the catch below turns that into a
							// failed request.
							int splitIndex = params[i].indexOf(";");
							String headerName = params[i].substring(0, splitIndex);
							String headerValue = params[i].substring(splitIndex + 1);
							reqHeaders.put(headerName, headerValue);
						}
					}
				}
				DebugLog.d(TAG, "Issuing " + reqMethod + " request to " + reqUrl);
				URL requestUrl = new URL(reqUrl);

				if (requestUrl.getProtocol().equals("https")) {
					HttpsURLConnection httpsURLConnection = (HttpsURLConnection) requestUrl.openConnection();
					httpsURLConnection.setSSLSocketFactory(new TLSSocketFactory());
					urlConnection = httpsURLConnection;
				} else {
					urlConnection = (HttpURLConnection) requestUrl.openConnection();
				}

				// Configure timeouts and update headers
				int readTimeout = READ_TIMEOUT;
				if (reqTimeout != null && reqTimeout.length() > 0) {
					// Integer.decode also accepts hex and octal forms. Builder supplies the
					// decimal string of a Long, so "30000" means 30 seconds. A value that is not a
					// number throws NumberFormatException into the catch below.
					readTimeout = Integer.decode(reqTimeout);
				}
				urlConnection.setReadTimeout(readTimeout);
				urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
				urlConnection.setRequestMethod(reqMethod);
				if (reqContentType != null && reqContentType.length() > 0)
					urlConnection.setRequestProperty("content-type", reqContentType);
				// Session authentication is added only when the user is signed in online and
				// headers are not suppressed. An oauth2 login sends its Authorization header; any
				// other login sends the session token under otagtoken, but only if that token is
				// non-empty.
				if (!noheaders && AWContainerApp.mSessionController.isSignedInOnline()) {
					if ("oauth2".equals(AWContainerApp.mSessionController.getLoginType())) {
						urlConnection.setRequestProperty("Authorization", AWContainerApp.mSessionController.getAuthorizationHeader());
					} else if (AWContainerApp.mSessionController.getOtagToken() != null && AWContainerApp.mSessionController.getOtagToken().length() > 0) {
						urlConnection.setRequestProperty(OTAG_TOKEN_HEADER, AWContainerApp.mSessionController.getOtagToken());
					}
				}

				urlConnection.setRequestProperty(ACCEPT_LANGUAGE, Locale.getDefault().getLanguage());

				// Extra headers are set last, so an extra header named Authorization, otagtoken or
				// Accept-Language replaces the value set above.
				for (String headerName : reqHeaders.keySet()) {
					urlConnection.setRequestProperty(headerName, reqHeaders.get(headerName));
				}

				urlConnection.setDoInput(true);
				// Output is turned on only for a non-empty body; an empty string is treated the
				// same as no body.
				boolean doOutput = (reqBody != null && reqBody.length() > 0);
				urlConnection.setDoOutput(doOutput);

				urlConnection.connect();

				// The body is written after connect and before getResponseCode, which finishes
				// sending the request and waits for the status.
				if (doOutput) {
					try (OutputStream os = urlConnection.getOutputStream()) {
						os.write(reqBody.getBytes(StandardCharsets.UTF_8));
						os.flush();
					}
				}

				// issue the request and read the response
				result.setResponseCode(urlConnection.getResponseCode());
				// Only a 200 response has its body read and its cookies stored. Any other status
				// leaves the body null but still records the code and headers.
				DebugLog.d(TAG, "The response code: " + result.getResponseCode());
				// Success
				if (HttpURLConnection.HTTP_OK == result.getResponseCode()) {
					try (InputStream iStream = urlConnection.getInputStream();
						 Reader reader = new BufferedReader(new InputStreamReader(iStream, StandardCharsets.UTF_8));) {

						char[] buffer = new char[READ_BUF_SIZE];
						int charsRead = 0;
						StringBuilder textBuilder = new StringBuilder();
						while ((charsRead = reader.read(buffer, 0, READ_BUF_SIZE)) >= 0) {
							textBuilder.append(buffer, 0, charsRead);
							// Checked after each chunk: a cancelled task disconnects and keeps
							// whatever text has arrived so far as the body.
							if (isCancelled()) {
								urlConnection.disconnect();
								break;
							}
						}
						result.setResponseBody(textBuilder.toString());

					}

					Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
					List<String> cookiesHeader = headerFields.get("Set-Cookie");

					if (cookiesHeader != null && cookiesHeader.size() > 0) {
						CookieManager cookieManager = CookieManager.getInstance();
						String server = mServerController.getServer();

						// Each Set-Cookie line is parsed and only its first cookie's name and
						// value are kept. They are saved through AWContainerApp and set for the
						// server URL in the WebView CookieManager; attributes such as path or
						// expiry are dropped.
						for (String cookie : cookiesHeader) {
							HttpCookie thisCookie = HttpCookie.parse(cookie).get(0);
							AWContainerApp.saveCookie(thisCookie.getName(), thisCookie.getValue());
							String cookieDef = thisCookie.getName() + "=" + thisCookie.getValue();
							cookieManager.setCookie(server, cookieDef);
						}
					}

				}

				result.setResponseHeaders(urlConnection.getHeaderFields());

				if (HttpURLConnection.HTTP_INTERNAL_ERROR == result.getResponseCode()) {
					urlConnection.disconnect();
				}

				// Any response, including an error status, counts as proof that the gateway is
				// reachable.
				AWContainerApp.mSessionController.setCanSeeGateway(true);

			} catch (Exception e) {
				DebugLog.d(TAG, "Request fail", e);
				result.setErrorString(e.getMessage());
				// A failure with a null URL, a URL containing "notifications" or a HEAD request is
				// returned without changing gateway state. Any other failure marks the gateway
				// unreachable and starts a reachability check.
				if (params[0] == null || params[0].contains("notifications") || params[1].equals("HEAD")) {
					return result;
				}
				AWContainerApp.mSessionController.setCanSeeGateway(false);
				GatewayReachabilityController.getInstance().testGatewayReachability();
			}
		} else {
			try {
				throw new InvalidParameterException("Too few parameters to form request");
			} catch (Exception e) {
				DebugLog.d(TAG, "Request fail", e);
			}

		}
		return result;
	}

	/**
	 * Collects request options and packs them into the positional array that doTheRequest parses.
	 */
	public static class Builder {
		private String mReqUrl;
		private String mReqMethod;
		private String mReqBody;
		private String mReqContentType;
		private String mReqOTAGToken;
		private String mReqTimeout;
		private String mReqNoHeaders;
		private String[] mReqHeaders;

		private HttpRequestCallback mCallback;
		private HttpRequestTask mRequest;

		public Builder() {
			mRequest = new HttpRequestTask();
		}

		public Builder(HttpRequestTask theRequestObject) {
			mRequest = theRequestObject;
		}

		public Builder setUrl(String val) {
			mReqUrl = val;
			return this;
		}

		public Builder setMethod(String val) {
			mReqMethod = val;
			return this;
		}

		public Builder setBody(String val) {
			mReqBody = val;
			return this;
		}

		public Builder setContentType(String val) {
			mReqContentType = val;
			return this;
		}

		public Builder setOTAGToken(String val) {
			mReqOTAGToken = val;
			return this;
		}

		public Builder setTimeout(Long val) {
			// val must not be null; it is stored as its decimal string, which Integer.decode
			// parses later.
			mReqTimeout = val.toString();
			return this;
		}

		public Builder setNoHeaders(String val) {
			mReqNoHeaders = val;
			return this;
		}

		public Builder setExtraHeaders(String[] val) {
			mReqHeaders = val;
			return this;
		}

		public Builder setCallback(HttpRequestCallback theCallback) {
			mCallback = theCallback;
			return this;
		}

		public HttpRequestTask buildAndExecute() {
			if (mCallback != null)
				mRequest.setCallback(mCallback);

			// The seven fixed slots are always present, with unset options left null, so extra
			// headers always start at index 7; for example, two extra headers give an array of
			// length 9.
			String[] requestInputs = new String[7 + (mReqHeaders != null ? mReqHeaders.length : 0)];
			requestInputs[0] = mReqUrl;
			requestInputs[1] = mReqMethod;
			requestInputs[2] = mReqBody;
			requestInputs[3] = mReqContentType;
			requestInputs[4] = mReqOTAGToken;
			requestInputs[5] = mReqTimeout;
			requestInputs[6] = mReqNoHeaders;

			if (mReqHeaders != null) {
				System.arraycopy(mReqHeaders, 0, requestInputs, 7, mReqHeaders.length);
			}

			// Starts the task immediately and returns it so the caller can keep a reference, for
			// example to cancel it.
			mRequest.executeTask(requestInputs);
			return mRequest;
		}
	}
}
