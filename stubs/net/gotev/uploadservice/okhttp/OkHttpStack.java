// Stand-in for the upload library 3.x okhttp stack (3.x is not served): names the stack the caller
// picks; the stand-in uploader always sends over HttpURLConnection.
package net.gotev.uploadservice.okhttp;

public class OkHttpStack {
}
