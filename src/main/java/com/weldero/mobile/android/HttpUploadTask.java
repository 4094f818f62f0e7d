/*
 * Uploads one local file to a server as a multipart POST and reports the outcome through a single
 * callback. The setters fill the fields, and execute reads them to build the request. The callback
 * is looked up only when the upload finishes or fails, so it must be set before those events to be
 * called. Every outcome reaches onComplete with a success flag, the status code as text, the body,
 * an error message and the response headers.
 */
package com.weldero.mobile.android;

import android.content.Context;

import java.io.File;
import java.util.Iterator;
import java.util.UUID;

import net.gotev.uploadservice.MultipartUploadRequest;
import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.UploadStatusDelegate;
import net.gotev.uploadservice.okhttp.OkHttpStack;

import org.json.JSONObject;

public class HttpUploadTask {

    /**
     * Receives the one result of an upload. statusCode, responseData and headers are null when no
     * server response exists. error is null on a completed upload.
     */
    public interface HttpUploadTaskCallback {
        void onComplete(boolean success, String statusCode, String responseData, String error, JSONObject headers);
    }

    private static final String HTTP_POST = "POST";

    private HttpUploadTaskCallback mCallback;
    private File mSource;
    private String mDestination;
    private String mFileParamName;
    private JSONObject mFormData;
    private JSONObject mHeaders;

    private static final String TAG = HttpUploadTask.class.getSimpleName();

    /**
     * The callback starts unset; call setCallback before execute so that failures thrown inside
     * execute are reported too.
     */
    public HttpUploadTask(File source, String destination, String fileParamName, JSONObject data, JSONObject headers) {
        mCallback = null;
        setSource(source);
        setDestination(destination);
        setFileParamName(fileParamName);
        setFormData(data);
        setHeaders(headers);
    }

    public void setSource(File value) {
        mSource = value;
    }

    public void setDestination(String value) {
        mDestination = value;
    }

    public void setFileParamName(String value) {
        mFileParamName = value;
    }

    public void setFormData(JSONObject value) {
        mFormData = value;
    }

    public void setHeaders(JSONObject value) {
        mHeaders = value;
    }

    public void setCallback(HttpUploadTaskCallback callback) {
        mCallback = callback;
    }

    public File getSource() {
        return mSource;
    }

    public String getDestination() {
        return mDestination;
    }

    public String getFileParamName() {
        return mFileParamName;
    }

    public JSONObject getFormData() {
        return mFormData;
    }

    public JSONObject getHeaders() {
        return mHeaders;
    }

    public HttpUploadTaskCallback getCallback() {
        return mCallback;
    }

    /**
     * Builds the request from the current fields and hands it to the upload service, so the
     * transfer runs after this method returns.
     */
    public void execute(Context context) {
        // The library's namespace is set from the app id on every call.
        UploadService.NAMESPACE = AWContainerApp.appConfig.getApplicationId();
        // The OkHttp stack is created only once and then reused by later uploads.
        if (UploadService.HTTP_STACK == null) {
            UploadService.HTTP_STACK = new OkHttpStack();
        }
        try {
            // get unique id for upload to track broadcasts
            String uploadId = UUID.randomUUID().toString();
            // A fresh UUID per call keeps each upload distinct even when the same file and URL are
            // sent twice.
            MultipartUploadRequest request = new MultipartUploadRequest(context, uploadId, getDestination())
                    .setMethod(HTTP_POST)
                    .setMaxRetries(2) // retry at most twice
                    .setUtf8Charset()
                    .setUsesFixedLengthStreamingMode(true)
                    .setDelegate(
                            new UploadStatusDelegate() {

                                @Override
                                public void onProgress(Context context, UploadInfo uploadInfo) {
                                    // optional progress update
                                }

                                @Override
                                public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception) {
                                    HttpUploadTaskCallback callback = getCallback();
                                    if (callback != null) {
                                        // Success means the status is exactly "200". Other 2xx
                                        // codes such as 201 count as failure, on this path and in
                                        // onCompleted.
                                        // A failure before any server answer, such as a network
                                        // error, comes with no response: no status, body or headers.
                                        String statusCode = serverResponse != null ? String.valueOf(serverResponse.getHttpCode()) : null;
                                        // Response headers are wrapped in a new JSONObject so the
                                        // callback gets them in the same form as the request
                                        // headers.
                                        JSONObject headers = serverResponse != null ? new JSONObject(serverResponse.getHeaders()) : null;
                                        String error = exception != null ? exception.getLocalizedMessage() : "Exception";
                                        callback.onComplete("200".equals(statusCode), statusCode,
                                                                    serverResponse != null ? serverResponse.getBodyAsString() : null, error, headers);
                                    }
                                }

                                @Override
                                public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
                                    HttpUploadTaskCallback callback = getCallback();
                                    if (callback != null) {
                                        // Unlike onError, this path reads the server response
                                        // without a null check. Success still requires the exact
                                        // text "200".
                                        String statusCode = String.valueOf(serverResponse.getHttpCode());
                                        JSONObject headers = new JSONObject(serverResponse.getHeaders());
                                        callback.onComplete("200".equals(statusCode), statusCode,
                                                            serverResponse.getBodyAsString(), null, headers);
                                    }
                                }

                                @Override
                                public void onCancelled(Context context, UploadInfo uploadInfo) {
                                    // upload was cancelled by user
                                }
                            }
                    );
            // add headers to the request
            JSONObject headers = getHeaders();
            // A null headers object throws here, and the catch below reports that as a failed
            // upload. Each value is read as a string whatever its JSON type.
            Iterator<String> iterator = headers.keys();
            String headerName;
            String headerValue;
            while (iterator.hasNext()) {
                headerName = iterator.next();
                headerValue = headers.getString(headerName);
                request.addHeader(headerName, headerValue);
            }
            // add form data as params
            JSONObject formData = getFormData();
            // Form fields are sent as plain multipart parameters next to the file part, one per
            // key.
            iterator = formData.keys();
            String key;
            String value;
            while (iterator.hasNext()) {
                key = iterator.next();
                value = formData.getString(key);
                request.addParameter(key, value);
            }
            // the source file, getSource() must return a file path on the device
            request.addFileToUpload(getSource().getPath(), getFileParamName());
            // do this last
            request.startUpload();

        } catch (Exception e) {
            // A failure before startUpload reaches the callback, if one is set by now, as a failed
            // upload with no server response.
            DebugLog.d(TAG, e.getLocalizedMessage());
            // Reports success false with only the message, for example when getSource() is null or
            // the request cannot be built.
            if (getCallback() != null) {
                getCallback().onComplete(false, null, null, e.getLocalizedMessage(), null);
            }
        }
        
    }

}
