// Stand-in for the upload library 3.x multipart request (only 4.x, a different API, is served):
// sends multipart/form-data over HttpURLConnection on a background thread and calls the delegate
// on the main thread. A 2xx answer completes; any other answer, or a failure after the retries,
// is an error.
package net.gotev.uploadservice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Runs the multipart upload on a plain background thread named after the upload ID: send builds
 * the form-data body with a random boundary and adds up its byte length for fixed-length
 * streaming, and run repeats send after each IOException, up to the retry count, before posting
 * one onCompleted or onError to the main thread. Unlike the library, whose startUpload hands the
 * request to its UploadService, this stub starts no service and never calls onProgress or
 * onCancelled.
 */
public class MultipartUploadRequest {
    private final Context mContext;
    private final String mUploadId;
    private final URL mUrl;
    private String mMethod = "POST";
    private int mMaxRetries = 0;
    private Charset mCharset = StandardCharsets.US_ASCII;
    private boolean mFixedLength = true;
    private UploadStatusDelegate mDelegate;
    private final List<String[]> mHeaders = new ArrayList<>();
    private final List<String[]> mParams = new ArrayList<>();
    private final List<String[]> mFiles = new ArrayList<>();

    public MultipartUploadRequest(Context context, String uploadId, String serverUrl) throws MalformedURLException {
        mContext = context;
        mUploadId = uploadId;
        mUrl = new URL(serverUrl);
    }

    public MultipartUploadRequest setMethod(String method) {
        mMethod = method;
        return this;
    }

    public MultipartUploadRequest setMaxRetries(int maxRetries) {
        mMaxRetries = maxRetries;
        return this;
    }

    public MultipartUploadRequest setUtf8Charset() {
        mCharset = StandardCharsets.UTF_8;
        return this;
    }

    public MultipartUploadRequest setUsesFixedLengthStreamingMode(boolean fixedLength) {
        mFixedLength = fixedLength;
        return this;
    }

    public MultipartUploadRequest setDelegate(UploadStatusDelegate delegate) {
        mDelegate = delegate;
        return this;
    }

    public MultipartUploadRequest addHeader(String name, String value) {
        mHeaders.add(new String[] {name, value});
        return this;
    }

    public MultipartUploadRequest addParameter(String name, String value) {
        mParams.add(new String[] {name, value});
        return this;
    }

    public MultipartUploadRequest addFileToUpload(String path, String parameterName) throws FileNotFoundException {
        if (!new File(path).isFile()) {
            throw new FileNotFoundException(path);
        }
        mFiles.add(new String[] {path, parameterName});
        return this;
    }

    public String startUpload() {
        new Thread(this::run, "upload-" + mUploadId).start();
        return mUploadId;
    }

    private void run() {
        ServerResponse response = null;
        Exception error = null;
        for (int attempt = 0; attempt <= mMaxRetries && response == null; attempt++) {
            try {
                response = send();
                error = null;
            } catch (IOException e) {
                error = e;
            }
        }
        final ServerResponse result = response != null ? response
                : new ServerResponse(0, new byte[0], new LinkedHashMap<String, String>());
        final Exception exception = error;
        final UploadInfo info = new UploadInfo(mUploadId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mDelegate == null) {
                return;
            }
            if (result.getHttpCode() / 100 == 2) {
                mDelegate.onCompleted(mContext, info, result);
            } else {
                mDelegate.onError(mContext, info, result, exception);
            }
        });
    }

    private ServerResponse send() throws IOException {
        String boundary = "-------UploadBoundary" + UUID.randomUUID().toString().replace("-", "");
        byte[] tail = ("--" + boundary + "--\r\n").getBytes(mCharset);
        List<byte[]> fileHeads = new ArrayList<>();
        ByteArrayOutputStream params = new ByteArrayOutputStream();
        for (String[] p : mParams) {
            params.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p[0] + "\"\r\n\r\n"
                    + p[1] + "\r\n").getBytes(mCharset));
        }
        long length = params.size() + tail.length;
        for (String[] f : mFiles) {
            File file = new File(f[0]);
            String type = URLConnection.guessContentTypeFromName(file.getName());
            byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[1] + "\"; filename=\""
                    + file.getName() + "\"\r\nContent-Type: " + (type != null ? type : "application/octet-stream")
                    + "\r\n\r\n").getBytes(mCharset);
            fileHeads.add(head);
            length += head.length + file.length() + 2;
        }

        HttpURLConnection conn = (HttpURLConnection) mUrl.openConnection();
        try {
            conn.setDoOutput(true);
            conn.setRequestMethod(mMethod);
            for (String[] h : mHeaders) {
                conn.setRequestProperty(h[0], h[1]);
            }
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            if (mFixedLength) {
                conn.setFixedLengthStreamingMode(length);
            } else {
                conn.setChunkedStreamingMode(0);
            }
            try (OutputStream out = conn.getOutputStream()) {
                params.writeTo(out);
                for (int i = 0; i < mFiles.size(); i++) {
                    out.write(fileHeads.get(i));
                    try (InputStream in = new FileInputStream(mFiles.get(i)[0])) {
                        copy(in, out);
                    }
                    out.write("\r\n".getBytes(mCharset));
                }
                out.write(tail);
            }
            int code = conn.getResponseCode();
            LinkedHashMap<String, String> headers = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
                if (e.getKey() != null) {
                    headers.put(e.getKey(), TextUtils.join(", ", e.getValue()));
                }
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    copy(stream, body);
                }
            }
            return new ServerResponse(code, body.toByteArray(), headers);
        } finally {
            conn.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
