/*
 * Tests AWFinder against files in an app's data folder. open, openDirect and share leave the host
 * as intents carrying the app file provider's content URI. list and filePathToData describe a
 * file. quickLook opens local files and downloads URLs first, and a PDF goes to PdfViewerActivity.
 * The second test checks that paths outside the app's folder fail with fixed messages, and that a
 * download from a server other than the gateway carries no otagtoken header.
 */
package com.weldero.mobile.android.plugins.awfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;
import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.JsBridge;
import com.weldero.mobile.android.activities.PdfViewerActivity;

import org.json.JSONArray;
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

/** P6: a running app opens, shares, lists, reads and quick-looks its files through AWFinder. */
@RunWith(RobolectricTestRunner.class)
public class AWFinderTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    /**
     * Set at the start of each test, before call uses it.
     */
    private JsBridge js;

    /**
     * Returns the action's answer as a string; failures come back prefixed "error: ", as the
     * assertions show.
     */
    private String call(String action, String args) throws Exception {
        return js.answer("AWFinder", action, args);
    }


    @Test
    public void appOpensSharesListsAndReadsItsFiles() throws Exception {
        rule.installApp("notes");
        js = JsBridge.of(rule.host, rule.launchApp("notes"));
        File docs = new File(AWContainerApp.mFileManager.getAppDataFolderPath("notes"), "docs");
        docs.mkdirs();
        // 14 bytes, 13 characters plus the newline, which list and filePathToData must both report
        // as filesize.
        byte[] text = "Shopping list\n".getBytes("UTF-8");
        Files.write(new File(docs, "list.txt").toPath(), text);

        // the app's own share receiver takes VIEW and SEND of any type, so a viewer is always found
        assertEquals("OK", call("open", "['docs','list.txt']"));
        // nextOutside takes the next intent the host sent out instead of starting it.
        Intent view = rule.host.nextOutside();
        assertEquals(Intent.ACTION_VIEW + " content://com.weldero.mobile.android.fileprovider/files/appworks/app_data/notes/docs/list.txt text/plain",
                view.getAction() + " " + view.getData() + " " + view.getType());
        // openDirect takes one path relative to the app folder and must yield the same content URI
        // as open does with folder and name.
        call("openDirect", "['docs/list.txt']");
        assertEquals(view.getData(), rule.host.nextOutside().getData());
        call("share", "['docs/list.txt']");
        // share sends a chooser whose wrapped SEND intent carries the file's URI as EXTRA_STREAM.
        Intent send = rule.host.nextOutside().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " " + view.getData(), send.getAction() + " " + send.getParcelableExtra(Intent.EXTRA_STREAM));

        JSONObject listed = new JSONArray(call("list", "['docs']")).getJSONObject(0);
        assertEquals("list.txt 14 file", listed.get("filename") + " " + listed.get("filesize") + " " + listed.get("type"));
        // filePathToData takes an absolute path, unlike the relative ones above.
        JSONObject data = new JSONObject(call("filePathToData", "['" + new File(docs, "list.txt") + "']"));
        assertEquals("list txt text/plain 14", data.get("filename") + " " + data.get("extension") + " " + data.get("mimetype")
                + " " + data.get("filesize"));
        // data holds the file's bytes Base64-encoded.
        assertEquals("Shopping list\n", new String(Base64.decode(data.getString("data"), Base64.DEFAULT), "UTF-8"));

        assertEquals("File opened", call("quickLook", "['docs/list.txt',{headers:{}}]"));
        assertEquals(view.getData(), rule.host.nextOutside().getData());
        // a URL is downloaded into the app's folder first; a PDF opens in the viewer
        String id = js.call("AWFinder", "quickLook", "['" + rule.gateway.url() + "/files/sample.pdf',{headers:{}}]");
        // The viewer is checked first and the answer after it. 590 is the byte size the downloaded
        // sample.pdf must have in the app folder.
        assertTrue(rule.host.run(5000) instanceof PdfViewerActivity);
        assertEquals("File opened", js.results(id).get(0).getStrMessage());
        assertEquals(590, new File(AWContainerApp.mFileManager.getAppDataFolderPath("notes"), "sample.pdf").length());
    }

    @Test
    public void filesStayInTheAppFolderAndOnlyTheGatewayGetsTheSession() throws Exception {
        rule.installApp("notes");
        js = JsBridge.of(rule.host, rule.launchApp("notes"));
        String notes = AWContainerApp.mFileManager.getAppDataFolderPath("notes");
        File other = new File(AWContainerApp.mFileManager.getAppDataFolderPath("hello"), "x.txt");
        other.getParentFile().mkdirs();
        Files.write(other.toPath(), "another app's file".getBytes("UTF-8"));

        // A direct path into another app's folder and a ../ escape from this one are both refused,
        // and list and open refuse relative ../ paths too.
        assertEquals("error: File to Base64 failed. Unable to read file.", call("filePathToData", "['" + other + "']"));
        assertEquals("error: File to Base64 failed. Unable to read file.", call("filePathToData", "['" + notes + "/../hello/x.txt']"));
        assertEquals("error: Directory listing error.", call("list", "['../hello']"));
        assertEquals("error: File viewer error: no viewer found.", call("open", "['../hello/x.txt']"));
        // A missing local file fails rather than opening.
        assertEquals("error: Could not open file", call("quickLook", "['missing.txt',{headers:{}}]"));

        // a file on another server comes without the session's token
        List<String> tokens = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Records each request's otagtoken header; a missing header adds null.
            tokens.add(ex.getRequestHeaders().getFirst("otagtoken"));
            // 2 is the exact byte length of the body "hi".
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("hi".getBytes("UTF-8"));
            ex.close();
        });
        server.start();
        try {
            assertEquals("File opened", call("quickLook", "['http://localhost:" + server.getAddress().getPort() + "/hi.txt',{headers:{}}]"));
        } finally {
            server.stop(0);
        }
        // Exactly one request arrived, and it carried no token.
        assertEquals("[null]", tokens.toString());
    }
}
