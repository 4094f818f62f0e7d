/*
 * Tests SharedFileReceiverActivity with intents delivered the way Android routes them. share()
 * resolves each intent against the manifest's filters, starts the matching activity and asserts it
 * is the receiver. Shared content comes from content URIs whose streams are registered on the
 * shadow content resolver, or from a file URI. confirm() waits for the result dialog, checks its
 * message, presses OK and returns the AppViewActivity that opens. imports() asks that app through
 * the JS bridge for its imports list. The cases are a signed-out share that waits for sign-in, a
 * sign-in backed out of, rejected text, a stream failing partway, several files with an app
 * picker, and shares with no file or no installed app.
 */
package com.weldero.mobile.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.FileController;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/** E3: files shared into the container are copied into the chosen app's data and imports folders; the app opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the picker shows the apps' icon files
public class SharedFileReceiverActivityTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    /** A document another app offers through its content provider. */
    private static Uri document(String name, String text) {
        // Registers a supplier, which builds a new stream for each open, so every read of the URI
        // starts at the first byte of text.
        Uri uri = Uri.parse("content://com.example.documents/doc/" + name);
        shadowOf(AppHost.app().getContentResolver()).registerInputStreamSupplier(uri,
                () -> new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        return uri;
    }

    /** Delivers the intent as Android does: resolved through the manifest's intent filters. */
    private Activity share(Intent intent) throws Exception {
        // MATCH_DEFAULT_ONLY resolves the intent as an implicit launch would. The resolved class
        // is then set on the intent, so the host starts exactly that activity.
        ResolveInfo info = AppHost.app().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Activity receiver = rule.host.start(intent);
        assertTrue(receiver instanceof SharedFileReceiverActivity);
        return receiver;
    }

    /** Confirms the result dialog; returns its message and the app that opens afterwards. */
    private AppViewActivity confirm(String message, String app) throws Exception {
        // The dialog comes only after sign-in and the copy, so the wait covers a dialog that is
        // missing as well as one not yet shown.
        rule.host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 20000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        rule.host.runUntil(() -> rule.host.current() instanceof AppViewActivity, 20000);
        AppViewActivity opened = (AppViewActivity) rule.host.current();
        assertEquals(app, opened.getAppName());
        return opened;
    }

    private String imports(AppViewActivity app) throws Exception {
        // Grants both storage permissions before asking the app for its imports list.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return rule.exec(app, "AWMobileFileSystem", "listImports", "[]").getMessage();
    }

    @Test
    public void signedOutViewSignsInThenCopiesIntoTheOneApp() throws Exception {
        LibraryActivity library = rule.installApp("hello");
        // Signing out first makes the share arrive while signed out.
        library.findViewById(R.id.side_nav_logout).performClick();
        Activity first = rule.host.runUntil(LoginActivity.class, 20000);

        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(document("report.pdf", "%PDF-1.4"), "application/pdf");
        share(view);
        // The share brings up a second LoginActivity; waiting for one other than first shows that
        // the receiver asked for sign-in.
        rule.host.runUntil(() -> rule.host.current() instanceof LoginActivity && rule.host.current() != first, 30000);
        Activity login = rule.host.current();
        // Lets the new login screen settle before its fields are filled in.
        rule.host.run(300);
        ((EditText) login.findViewById(R.id.login_userid)).setText("alice");
        ((EditText) login.findViewById(R.id.login_password)).setText("secret");
        login.findViewById(R.id.login_button).performClick();

        AppViewActivity hello = confirm("report.pdf was copied to hello.", "hello");
        // The imports list is JSON text, matched here on its filename and extension pair.
        assertTrue(imports(hello).contains("\"filename\":\"report.pdf\",\"extension\":\"pdf\""));
        // "%PDF-1.4" is 8 bytes, so a length of 8 means the whole document reached the app's
        // request directory.
        assertEquals(8, new File(FileController.getRequestDirectory(false, "hello", hello), "report.pdf").length());
    }

    @Test
    public void signedOutShareBackedOutOfSignInSavesNothing() throws Exception {
        LibraryActivity library = rule.installApp("hello");
        library.findViewById(R.id.side_nav_logout).performClick();
        Activity first = rule.host.runUntil(LoginActivity.class, 20000);
        Activity receiver = share(new Intent(Intent.ACTION_VIEW).setDataAndType(document("report.pdf", "%PDF-1.4"), "application/pdf"));
        rule.host.runUntil(() -> rule.host.current() instanceof LoginActivity && rule.host.current() != first, 30000);

        rule.gateway.stop(); // the start screen then stays on its error instead of opening the login again
        rule.host.current().onBackPressed();
        // Backing out of the login leads to StartupActivity, and backing out of that ends the
        // share.
        Activity startup = rule.host.run(3000);
        assertTrue(String.valueOf(startup), startup instanceof StartupActivity);
        startup.onBackPressed();
        rule.host.run(1000);
        assertTrue(receiver.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(receiver).getResultCode());
        // Sign-in never finished, so nothing was copied.
        assertTrue(!new File(FileController.getRequestDirectory(false, "hello", receiver), "report.pdf").exists());
    }

    /** A shared text (no file) is turned down; a file whose stream breaks partway is reported as not copied. */
    @Test
    public void textAndBrokenStreamCopyNothing() throws Exception {
        rule.installApp("hello");
        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "see you at 9");
        text.migrateExtraStreamToClipData(AppHost.app()); // as Android does when the sharing app starts it
        Activity receiver = share(text);
        rule.host.run(300);
        // A text share carries no file stream, so the receiver cancels without a picker or a
        // dialog.
        assertTrue(receiver.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(receiver).getResultCode());

        Uri uri = Uri.parse("content://com.example.documents/doc/big.pdf");
        shadowOf(AppHost.app().getContentResolver()).registerInputStreamSupplier(uri, () -> new InputStream() {
            private int left = 100; // the bytes that come before the connection breaks

            @Override
            public int read() throws IOException {
                // Reads 1 to 100 return 'x' as left falls from 99 to 0, and read 101 takes it to
                // -1 and throws, so the copy fails after 100 bytes.
                if (--left < 0) {
                    throw new IOException("connection reset");
                }
                return 'x';
            }
        });
        share(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf"));
        AppViewActivity hello = confirm("big.pdf could not be copied to hello.", "hello");
        // The failed copy leaves no big.pdf behind.
        assertTrue(!new File(FileController.getRequestDirectory(false, "hello", hello), "big.pdf").exists());
    }

    @Test
    public void signedInSendMultiplePicksOneOfSeveralApps() throws Exception {
        rule.installApp("hello");
        rule.installApp("notes");
        // A file on disk, shared by file URI next to a content URI, so that both kinds of URI are
        // copied.
        File file = new File(Files.createTempDirectory("shared").toFile(), "todo.txt");
        Files.write(file.toPath(), "milk".getBytes(StandardCharsets.UTF_8));
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(document("scan.png", "png"));
        uris.add(Uri.fromFile(file));
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // Moves EXTRA_STREAM into the intent's ClipData, as Android does when a sharing app starts
        // the activity.
        send.migrateExtraStreamToClipData(AppHost.app());

        Activity picker = share(send);
        ListView list = picker.findViewById(R.id.share_app_list);
        // Rows are tagged with the app name and may appear after the picker opens, so the test
        // waits for the "notes" row.
        rule.host.runUntil(() -> list.findViewWithTag("notes") != null, 20000);
        assertTrue(AppHost.screenText(picker).contains("2 files"));
        list.findViewWithTag("notes").performClick();
        // Selecting notes and tapping save sends both files there, and the confirm message counts
        // them.
        picker.findViewById(R.id.share_save).performClick();

        AppViewActivity notes = confirm("2 files were copied to notes.", "notes");
        String imported = imports(notes);
        assertTrue(imported, imported.contains("\"filename\":\"scan.png\"") && imported.contains("\"filename\":\"todo.txt\""));
    }

    @Test
    public void cancelsWithoutFilesOrInstalledApps() throws Exception {
        // No app is installed in this test, so the PDF share has no target either; both receivers
        // are expected to cancel.
        Activity nothing = share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "no file"));
        Activity noApps = share(new Intent(Intent.ACTION_VIEW).setDataAndType(document("a.pdf", "pdf"), "application/pdf"));
        rule.host.run(300);
        for (Activity receiver : new Activity[]{nothing, noApps}) {
            assertTrue(receiver.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(receiver).getResultCode());
        }
        // With both receivers finished, no activity is left running.
        assertEquals(null, rule.host.current());
    }
}
