// Stand-in for the upload library 3.x upload info (3.x is not served).
package net.gotev.uploadservice;

public class UploadInfo {
    private final String mUploadId;

    UploadInfo(String uploadId) {
        mUploadId = uploadId;
    }

    public String getUploadId() {
        return mUploadId;
    }
}
