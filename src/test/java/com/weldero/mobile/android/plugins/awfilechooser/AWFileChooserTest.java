/*
 * Tests upload through AWFileChooser. open sends a chooser intent out of the host, the test
 * answers it with a file URI, and the plugin uploads that file to the given URL, reporting
 * progress with keep-callback results before a final one. chooseAndUpload and picked are public
 * static so other tests can reuse them. A second upload to a local HttpServer captures the raw
 * multipart body.
 */
package com.weldero.mobile.android.plugins.awfilechooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;
import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.JsBridge;
import com.weldero.mobile.android.activities.AppViewActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/** P5: a running app lets the person choose a file, which goes up to the stand-in through FileTransfer. */
@RunWith(RobolectricTestRunner.class)
public class AWFileChooserTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    /** Opens the chooser from the activity, picks the file there and returns the final answer (after progress). */
    public static PluginResult chooseAndUpload(GatewayRule rule, JsBridge js, Activity activity, File picked) throws Exception {
        // The default target is the gateway's /files/picked endpoint, which stores the file under
        // picked/.
        return chooseAndUpload(rule, js, activity, picked, rule.gateway.url() + "/files/picked");
    }

    private static PluginResult chooseAndUpload(GatewayRule rule, JsBridge js, Activity activity, File picked, String url) throws Exception {
        // org.json accepts single-quoted strings, so the URL needs no escaping as long as it holds
        // no quote.
        String id = js.call("AWFileChooser", "open", "['" + url + "']");
        // Waits up to 30 s for the plugin's outgoing intent, which the host collects in outside
        // instead of starting; remove(0) takes the oldest one.
        rule.host.runUntil(() -> !rule.host.outside.isEmpty(), 30000);
        Intent chooser = rule.host.outside.remove(0);
        // The chooser carries the GET_CONTENT intent in EXTRA_INTENT, as Intent.createChooser
        // builds it.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Delivering RESULT_OK with the file's URI to the activity answers the plugin as a picker
        // app would.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // Results with keepCallback are progress, so the wait ends at the first final result, and
        // the last one in the list is returned.
        rule.host.runUntil(() -> js.results(id).stream().anyMatch(r -> !r.getKeepCallback()), 30000);
        List<PluginResult> results = js.results(id);
        return results.get(results.size() - 1);
    }

    /** A file in the device's downloads, readable with the storage access the person granted before. */
    public static File picked(Activity activity) throws Exception {
        // Writes 17 bytes of UTF-8 text into the public Downloads folder, creating the folder
        // first.
        File picked = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.txt");
        picked.getParentFile().mkdirs();
        Files.write(picked.toPath(), "quarterly figures".getBytes("UTF-8"));
        // the path is resolved through FilePath, which answers at once only with storage access granted before
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        return picked;
    }

    @Test
    public void chosenFileIsUploaded() throws Exception {
        rule.installApp("notes");
        AppViewActivity app = rule.launchApp("notes");
        PluginResult result = chooseAndUpload(rule, JsBridge.of(rule.host, app), app, picked(app));
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        JSONObject answer = new JSONObject(result.getMessage());
        assertEquals(200, answer.getInt("responseCode"));
        // The gateway answers JSON whose stored array lists each saved path: the endpoint's folder
        // plus the file name.
        assertEquals("picked/report.txt", new JSONObject(answer.getString("response")).getJSONArray("stored").getJSONObject(0).get("path"));
        assertEquals("quarterly figures", new String(rule.gateway.uploads().get("picked/report.txt"), "UTF-8"));

        // the file's part names its MIME type
        List<String> bodies = new ArrayList<>();
        // Port 0 lets the OS choose a free port, which is read back from getAddress to build the
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // ISO-8859-1 maps each byte to one char, so the body can be searched as text. The \A
            // delimiter reads the whole stream as a single token.
            bodies.add(new Scanner(ex.getRequestBody(), "ISO-8859-1").useDelimiter("\\A").next());
            // A length of -1 sends no response body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        try {
            chooseAndUpload(rule, JsBridge.of(rule.host, app), app, picked(app), "http://127.0.0.1:" + server.getAddress().getPort() + "/up");
        } finally {
            // The server stops even when the upload throws, which releases the port.
            server.stop(0);
        }
        // A .txt file must be sent with Content-Type text/plain. On failure the captured body is
        // shown as the message.
        assertTrue(bodies.get(0), bodies.get(0).contains("Content-Type: text/plain\r\n"));
    }
}
