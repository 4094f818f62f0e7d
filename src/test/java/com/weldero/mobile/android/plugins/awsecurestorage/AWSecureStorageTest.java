package com.weldero.mobile.android.plugins.awsecurestorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.JsBridge;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** P17: a running app stores a download in its data folder, then finds, retrieves and removes it through AWSecureStorage. */
@RunWith(RobolectricTestRunner.class)
public class AWSecureStorageTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    private JsBridge js;

    private String call(String action, String args) throws Exception {
        return js.answer("AWSecureStorage", action, args);
    }

    @Test
    public void appStoresADownloadAndFindsIt() throws Exception {
        rule.installApp("notes");
        js = JsBridge.of(rule.host, rule.launchApp("notes"));
        // FileTransfer downloads into the app's data folder: the target's leading slash and URL encoding go
        JSONObject stored = new JSONObject(call("store", "['" + rule.gateway.url() + "/files/notes.txt','%2Fdocs%2Fkept%20notes.txt',false,'1',{}]"));
        assertEquals("true /appworks/app_data/notes/docs/kept notes.txt", stored.get("isFile") + " " + stored.get("fullPath"));
        File kept = new File(AWContainerApp.mFileManager.getAppDataFolderPath("notes"), "docs/kept notes.txt");
        assertEquals(63, kept.length());

        assertEquals("true", call("fileExistsAtPath", "['docs/kept notes.txt']"));
        JSONObject retrieved = new JSONObject(call("retrieve", "['docs/kept notes.txt']"));
        assertEquals("/docs/kept notes.txt", retrieved.get("path"));
        assertTrue(retrieved.getString("nativeURL").endsWith("/files/appworks/app_data/notes/docs/kept%20notes.txt"));
        assertEquals("OK", call("removeFile", "['docs/kept notes.txt']"));
        assertEquals("false", call("fileExistsAtPath", "['docs/kept notes.txt']"));
        assertEquals("error: File does not exist.", call("retrieve", "['docs/kept notes.txt']"));

        // nothing outside the app's folder, and a failed download answers with FileTransfer's error
        new File(AWContainerApp.mFileManager.getAppDataFolderPath("hello")).mkdirs();
        new File(AWContainerApp.mFileManager.getAppDataFolderPath("hello"), "x.txt").createNewFile();
        assertEquals("error: Attempt to delete non-file.", call("removeFile", "['../hello/x.txt']"));
        assertEquals("false", call("fileExistsAtPath", "['../hello/x.txt']"));
        assertEquals(404, new JSONObject(call("store", "['" + rule.gateway.url() + "/files/none.txt','b.txt',false,'2',{}]")
                .substring("error: ".length())).getInt("http_status"));
        assertEquals("error: Unable to download file.", call("store", "['" + rule.gateway.url() + "/files/notes.txt','../hello/y.txt',false,'3',{}]"));
        assertFalse(new File(AWContainerApp.mFileManager.getAppDataFolderPath("hello"), "y.txt").exists());

        // two calls made before the first one's task runs (it waits here for the app's files folder) each get their own answer
        String exists, retrieve;
        synchronized (ReflectionHelpers.getField(AWContainerApp.Application.getBaseContext(), "mFilesDirLock")) {
            exists = js.call("AWSecureStorage", "fileExistsAtPath", "['b.txt']");
            retrieve = js.call("AWSecureStorage", "retrieve", "['b.txt']");
        }
        assertEquals("false", js.await(exists, 1, 5000).getMessage());
        assertEquals("File does not exist.", js.await(retrieve, 1, 5000).getStrMessage());
    }
}
