// Stand-in for the upload library 3.x service (only 4.x, a different API, is served): holds the
// settings the caller assigns.
package net.gotev.uploadservice;

import net.gotev.uploadservice.okhttp.OkHttpStack;

public class UploadService {
    public static String NAMESPACE = "net.gotev";
    public static OkHttpStack HTTP_STACK = null;
}
