// Stand-in for the upload library 3.x server response (3.x is not served). Code 0 with no
// headers and an empty body means no response was received.
package net.gotev.uploadservice;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;

public class ServerResponse {
    private final int mHttpCode;
    private final byte[] mBody;
    private final LinkedHashMap<String, String> mHeaders;

    ServerResponse(int httpCode, byte[] body, LinkedHashMap<String, String> headers) {
        mHttpCode = httpCode;
        mBody = body;
        mHeaders = headers;
    }

    public int getHttpCode() {
        return mHttpCode;
    }

    public LinkedHashMap<String, String> getHeaders() {
        return mHeaders;
    }

    public String getBodyAsString() {
        return new String(mBody, StandardCharsets.UTF_8);
    }
}
