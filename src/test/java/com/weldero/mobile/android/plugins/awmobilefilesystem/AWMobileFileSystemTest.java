/*
 * Launches the notes app and drives AWMobileFileSystem through the JsBridge. The first test
 * downloads from the rule's gateway, then lists, reads, copies, moves, renames, removes and
 * uploads, and hands files to other apps or the PDF viewer. The second test checks the refusals: a
 * denied permission, paths that leave the app's folder, missing arguments, no matching app, and
 * failed HTTP calls. Each path is followed by a boolean that picks its base location:
 * other/kept.txt is found with true, while the other folder under false is empty and then removed.
 */
package com.weldero.mobile.android.plugins.awmobilefilesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.JsBridge;
import com.weldero.mobile.android.activities.PdfViewerActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

/** P11: a running app's files through AWMobileFileSystem, inside its data folder, to and from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AWMobileFileSystemTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    private JsBridge js;

    /**
     * Returns the answer as a string; failures come back as text starting with error: and are
     * compared directly.
     */
    private String call(String action, String args) throws Exception {
        return js.answer("AWMobileFileSystem", action, args);
    }


    /** Whether this process still holds the file open. */
    private static boolean isOpen(File file) throws Exception {
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    if (Files.readSymbolicLink(fd).equals(file.getCanonicalFile().toPath())) {
                        return true;
                    }
                } catch (IOException e) {
                    // closed while listing
                }
            }
        }
        return false;
    }

    private void start() throws Exception {
        rule.installApp("notes");
        js = JsBridge.of(rule.host, rule.launchApp("notes"));
    }

    @Test
    public void appWorksWithItsFiles() throws Exception {
        start();
        String gw = rule.gateway.url();
        // the first call asks for the storage permission, then goes on
        JSONObject download = new JSONObject(call("download", "['" + gw + "/files/notes.txt','docs/notes.txt',{},false]"));
        assertEquals("true 200 notes.txt", download.get("success") + " " + download.get("status") + " "
                + download.getJSONObject("data").get("fileName"));
        JSONArray list = new JSONArray(call("list", "['docs',false]"));
        // 63 is the byte size of the served notes.txt; the upload length is checked against the
        // same number later.
        assertEquals("notes.txt 63", list.getJSONObject(0).get("filename") + " " + list.getJSONObject(0).get("filesize"));
        assertTrue(call("read", "['docs/notes.txt',false]").startsWith("A small text file served by the stand-in gateway."));
        // Reading must close its stream, so the file must not be among this process's open
        // descriptors.
        assertFalse(isOpen(new File(AWContainerApp.Application.getFilesDir(), "appworks/app_data/notes/docs/notes.txt")));

        // Copying into imports/ makes the file appear in listImports, and moveImport takes it out
        // again, which is why exists on imports/in.txt fails at the end.
        call("copy", "['docs/notes.txt',false,'imports/in.txt',false]");
        assertEquals("in.txt", new JSONArray(call("listImports", "[]")).getJSONObject(0).get("filename"));
        call("moveImport", "['in.txt','docs/moved.txt',false]");
        call("rename", "['docs/moved.txt','docs/renamed.txt',false]");
        call("move", "['docs/renamed.txt',false,'other/kept.txt',true]");
        assertEquals("OK", call("exists", "['other/kept.txt',true]"));
        call("copy", "['docs/notes.txt',false,'other/gone.txt',false]");
        call("remove", "['other/gone.txt',false]");
        assertEquals("[]", call("list", "['other',false]"));
        call("removeDirectory", "['other',false]");
        assertEquals("error: Path does not exist", call("exists", "['other',false]"));
        assertEquals("error: Path does not exist", call("exists", "['imports/in.txt',false]"));

        // The fields object and the headers object are sent with the file; the answer's data is a
        // JSON string whose fields member echoes the fields.
        JSONObject upload = new JSONObject(call("upload", "['docs/notes.txt','" + gw + "/files/up','doc',{kind:'note'},{'X-Test':'1'},false]"));
        assertEquals("true 200 {\"kind\":\"note\"}", upload.get("success") + " " + upload.get("status") + " "
                + new JSONObject(upload.getString("data")).get("fields"));
        assertEquals(63, rule.gateway.uploads().get("up/notes.txt").length);
        Map<String, List<String>> headers = rule.gateway.uploadHeaders().get("up/notes.txt");
        // The gateway's header map keys read X-test and Otagtoken; the session's OTAG token is
        // sent alongside the app's own header.
        assertEquals("[1] [" + AWContainerApp.mSessionController.getOtagToken() + "]", headers.get("X-test") + " " + headers.get("Otagtoken"));

        // the app's own share receiver takes VIEW and SEND; an editor comes from another app
        AppHost.otherApp(Intent.ACTION_EDIT, "text/plain");
        js.call("AWMobileFileSystem", "open", "['docs/notes.txt',false]");
        // open sends a VIEW intent whose data is a FileProvider content URI built from the file's
        // path under the files dir.
        Intent view = rule.host.nextOutside();
        assertEquals(Intent.ACTION_VIEW + " content://com.weldero.mobile.android.fileprovider/files/appworks/app_data/notes/docs/notes.txt",
                view.getAction() + " " + view.getData());
        js.call("AWMobileFileSystem", "edit", "['docs/notes.txt',false]");
        // edit and share arrive wrapped, so the real intent is read from EXTRA_INTENT.
        assertEquals(Intent.ACTION_EDIT, ((Intent) rule.host.nextOutside().getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        js.call("AWMobileFileSystem", "share", "['docs/notes.txt',false]");
        Intent send = rule.host.nextOutside().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(view.getData(), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // quicklook answers and starts the PDF viewer
        call("download", "['" + gw + "/files/sample.pdf','docs/sample.pdf',{},false]");
        String id = js.call("AWMobileFileSystem", "quicklook", "['docs/sample.pdf',false]");
        assertTrue(rule.host.run(3000) instanceof PdfViewerActivity);
        assertEquals("File opened", js.results(id).get(0).getStrMessage());
    }

    @Test
    public void pathsStayInsideTheAppFolderAndErrorsAnswer() throws Exception {
        start();
        // With grants off, the permission request is refused and the plugin answers ERROR with
        // message 20; the flag is set back so the later calls can go on.
        rule.host.grantPermissions = false;
        PluginResult denied = js.exec("AWMobileFileSystem", "list", "['',false]");
        assertEquals(PluginResult.Status.ERROR.ordinal() + " 20", denied.getStatus() + " " + denied.getMessage());
        rule.host.grantPermissions = true;

        call("download", "['" + rule.gateway.url() + "/files/notes.txt','a.txt',{},false]");
        // Listing a file rather than a folder gives an empty array.
        assertEquals("[]", call("list", "['a.txt',false]"));
        assertEquals("error: Path is outside of the app directory", call("read", "['../hello/a.txt',false]"));
        assertEquals("error: Path is outside of the app directory", call("copy", "['a.txt',false,'../../b.txt',false]"));
        assertEquals("error: Cannot remove root directory", call("removeDirectory", "['/',false]"));
        // docs/.. resolves to the app folder itself, so it is refused just like /.
        assertEquals("error: Cannot remove root directory", call("removeDirectory", "['docs/..',false]"));
        assertEquals("OK", call("exists", "['a.txt',false]"));
        assertEquals("error: There were missing arguments", call("rename", "['a.txt','b.txt']"));
        // No outside editor is registered in this test, so edit finds no app.
        assertEquals("error: No apps available for this file type", call("edit", "['a.txt',false]"));
        assertEquals("error: Http download request failed with response code: 404",
                call("download", "['" + rule.gateway.url() + "/files/none.txt','b.txt',{},false]"));
        assertEquals("error: Path is outside of the app directory", call("upload", "['../a.txt','" + rule.gateway.url() + "/files/x','f',{},{},false]"));
        // A URL containing .. is not refused locally; the request fails with status 400 and comes
        // back as a JSON answer with success false, not as an error string.
        JSONObject upload = new JSONObject(call("upload", "['a.txt','" + rule.gateway.url() + "/files/../x','f',{},{},false]"));
        assertEquals("false 400", upload.get("success") + " " + upload.get("status"));
        // a file that is not there answers as a failed upload
        JSONObject missing = new JSONObject(call("upload", "['none.txt','" + rule.gateway.url() + "/files/x','f',{},{},false]"));
        assertTrue(missing.toString(), missing.getString("error").endsWith("none.txt") && !missing.getBoolean("success"));
    }
}
