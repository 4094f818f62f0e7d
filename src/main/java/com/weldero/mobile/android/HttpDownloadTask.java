/*
 * Downloads one URL over HTTP or HTTPS into a local file on a background thread, computes an MD5
 * checksum while streaming, and reports progress and a final result to optional callbacks on the
 * UI thread. The constructor stores the URL, destination and extra headers in fields. executeTask
 * starts the task, and doInBackground reads those fields and calls doTheDownload, which fills an
 * HttpDownloadResult. Each publishProgress call during the copy reaches the progress callback
 * through onProgressUpdate, and onPostExecute hands the finished result to the completion
 * callback. Set both callbacks before executeTask so that no update arrives while they are still
 * null.
 */
package com.weldero.mobile.android;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
* Download a file on a background thread.  When the download is complete, post the results on UI thread
*
*/
public class HttpDownloadTask extends AsyncTask<String, Integer, HttpDownloadTask.HttpDownloadResult> {

    private static final String TAG = "HttpDownloadTask";
    private static final String ACCEPT_LANGUAGE = "Accept-Language";
    private static final int READ_BUF_SIZE = 16384; // size 16k
    private static final int READ_TIMEOUT = 10000; // 10 sec
    private static final int CONNECT_TIMEOUT = 15000; // 15 sec

    private String mUrl = null;
    private JSONObject mHeaders = null;
    private File mDestination = null;

    private HttpDownloadProgressCallback mProgressCallback = null;
    private HttpDownloadCompleteCallback mCompleteCallback = null;

    public static class HttpDownloadResult  {

        /**
         * These defaults describe a download that never got a usable response: success is false
         * and both counts are -1. Only a completed 200 copy sets success to true.
         */
        public boolean success = false;
        public int bytesDownloaded = -1;
        public String checksum = null;
        public String errorString = null;
        public int responseCode = -1;
        public Map<String, List<String>> responseHeaders = null;
    }

    public void setHeaders(JSONObject headers) {
        mHeaders = headers;
    }

    public void setURL(String url) {
        mUrl = url;
    }

    public void setDestination(File destination) {
        mDestination = destination;
    }

    public JSONObject getHeaders() {
        return mHeaders;
    }

    public String getURL() {
        return mUrl;
    }

    public File getDestination() {
        return mDestination;
    }

    public HttpDownloadTask(String url, File destination, JSONObject headers) {
        this.setURL(url);
        this.setDestination(destination);
        this.setHeaders(headers);
    }

    public void executeTask(String... requestString) {
        // THREAD_POOL_EXECUTOR lets this download run alongside other AsyncTasks instead of
        // waiting on the default serial executor; doInBackground reads the stored fields, not
        // these arguments.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestString);
    }

    @Override
    protected HttpDownloadResult doInBackground(String... params) {
        // If doTheDownload throws an IOException, this fresh result is kept, so the caller sees
        // success false and the exception message as errorString.
        HttpDownloadResult result = new HttpDownloadResult();
        try {
            result = doTheDownload(getURL(), getDestination(), getHeaders());
        } catch (IOException e) {
            DebugLog.d(TAG, "File download error:" + e.getMessage());
            result.errorString = e.getMessage();
        }
        return result;
    }

    public HttpDownloadResult doTheDownload(String url, File destinationFile, JSONObject headers) throws IOException {
        HttpDownloadResult result = new HttpDownloadResult();
        HttpURLConnection urlConnection = null;

        try {
            URL requestUrl = new URL(url);
            // HTTPS connections use the project's TLSSocketFactory; plain HTTP uses the default
            // connection unchanged.
            if (requestUrl.getProtocol().equals("https")) {
                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) requestUrl.openConnection();
                httpsURLConnection.setSSLSocketFactory(new TLSSocketFactory());
                urlConnection = httpsURLConnection;
            } else {
                urlConnection = (HttpURLConnection) requestUrl.openConnection();
            }

            // Configure timeouts and update headers
            urlConnection.setReadTimeout(READ_TIMEOUT);
            urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
            urlConnection.setRequestMethod("GET");
            urlConnection.setUseCaches(false);
            urlConnection.setRequestProperty(ACCEPT_LANGUAGE, Locale.getDefault().getLanguage());
            // Caller headers are applied after Accept-Language, so a caller entry with that name
            // replaces the locale default. A JSONException ends the loop, so headers after the
            // failing key are not sent.
            try {
                String strHeaderName;
                for (Iterator<String> i = headers.keys(); i.hasNext();) {
                        strHeaderName = i.next();
                        urlConnection.setRequestProperty(strHeaderName, headers.getString(strHeaderName));
                }
            } catch (JSONException jsonException) {
                Log.d(TAG, jsonException.getLocalizedMessage());
            }
            // issue the request and read the response
            urlConnection.setDoInput(true);
            urlConnection.connect();
            result.responseCode = urlConnection.getResponseCode();
            // Any status other than 200, including other 2xx codes, returns here with only
            // responseCode and errorString set; the finally block still disconnects.
            if (result.responseCode != HttpURLConnection.HTTP_OK) {
                result.errorString = "Http download request failed with response code: " + result.responseCode;
                return result;
            }

            // verify response
            int bytesDownloaded = 0;
            // getContentLength returns -1 when the server sends no length, which is why progress
            // is only published when the total is positive.
            int totalBytes = urlConnection.getContentLength();
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");

            // DigestInputStream adds every byte it reads to the MD5 digest, so the checksum covers
            // exactly the bytes written to the file. The try-with-resources closes the file before
            // the digest is read.
            try (InputStream iStream = urlConnection.getInputStream();
                DigestInputStream digestInputStream = new DigestInputStream(iStream, messageDigest);
                OutputStream targetFile = new FileOutputStream(destinationFile)) {

                byte[] buffer = new byte[READ_BUF_SIZE];
                int n = 0;

                while ((n = digestInputStream.read(buffer)) >= 0) {
                    // Example: a 40000-byte body read with the 16384-byte buffer can arrive as
                    // 16384, 16384 and 7232 bytes, publishing 16384/40000, 32768/40000 and
                    // 40000/40000; reads may also be shorter, since read returns whatever is
                    // available.
                    bytesDownloaded += n;
                    if (totalBytes > 0) {
                        publishProgress(bytesDownloaded, totalBytes);
                    }
                    targetFile.write(buffer, 0, n);
                }
            }

            byte[] messageDigestBytes = messageDigest.digest();
            result.success = true;
            result.bytesDownloaded = bytesDownloaded;
            // BigInteger with signum 1 treats the 16 digest bytes as unsigned, and %032X pads to
            // 32 uppercase hex digits, so a digest that starts with a zero byte still gives a
            // full-length string.
            result.checksum = String.format("%032X", new BigInteger(1, messageDigestBytes));
            result.responseHeaders = urlConnection.getHeaderFields();
        } catch (NoSuchAlgorithmException e) {
            DebugLog.d(TAG, "Failed to close download", e);
        } catch (KeyManagementException e) {
            DebugLog.d(TAG, e.getLocalizedMessage());
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(HttpDownloadResult result) {
        // call complete handler
        if (mCompleteCallback != null) {
            // Runs on the UI thread; if no completion callback is set, the result is dropped.
            mCompleteCallback.onComplete(result);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        if (mProgressCallback != null) {
            // progress[0] is the number of bytes copied so far and progress[1] is the total
            // length, in the order they were passed to publishProgress.
            mProgressCallback.onProgressUpdate(progress[0], progress[1]);
        }
    }

    public interface HttpDownloadProgressCallback {
        void onProgressUpdate(int downloadProgress, int totalSize);
    }

    public interface HttpDownloadCompleteCallback {
        void onComplete(HttpDownloadResult downloadResult);
    }

    public void setProgressCallback(HttpDownloadProgressCallback theCallback) {
        mProgressCallback = theCallback;
    }

    public void setCompleteCallback(HttpDownloadCompleteCallback theCallback) {
        mCompleteCallback = theCallback;
    }
}
