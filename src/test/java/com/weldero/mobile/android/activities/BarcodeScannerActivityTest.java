/*
 * Tests the barcode scanner screen by queuing images on ZXingScannerView and starting the activity
 * with extras for single or multiple mode, a timeout and button titles. The result helper asserts
 * RESULT_OK and returns the barcode_result list, so it is only called on scans expected to
 * succeed. Before each test the static image queue is cleared and camera permission is granted.
 */
package com.weldero.mobile.android.activities;

import static com.weldero.mobile.android.activities.QRCodeScannerActivityTest.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/** C2: single mode answers the first barcode; multiple mode collects distinct codes until Complete or the timeout. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerActivityTest {
    private final AppHost host = new AppHost();

    @Before
    public void cameraAllowed() {
        // Clearing the queue first keeps images left by an earlier test from being read.
        ZXingScannerView.clearImages();
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Starts the scanner with the extras AWQRCodeReader "barcode" gives it. */
    private Activity scan(boolean multiple, int timeout, String finishTitle, String cancelTitle) throws Exception {
        Intent intent = new Intent(AppHost.app(), BarcodeScannerActivity.class)
                .putExtra("is_multiple", multiple).putExtra("timeout", timeout)
                .putExtra("finish_title", finishTitle).putExtra("cancel_title", cancelTitle);
        Activity scanner = host.start(intent);
        // The host runs for 1500 so the queued images are read before the test checks the scanner.
        host.run(1500);
        return scanner;
    }

    private static List<String> result(Activity scanner) {
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        return shadowOf(scanner).getResultIntent().getStringArrayListExtra("barcode_result");
    }

    @Test
    public void singleModeAnswersTheFirstBarcode() throws Exception {
        // A QR code is passed over: the barcode scanner reads every format but QR.
        ZXingScannerView.enqueueImage(code("QR-NOT-WANTED", BarcodeFormat.QR_CODE));
        ZXingScannerView.enqueueImage(code("4006381333931", BarcodeFormat.EAN_13));
        ZXingScannerView.enqueueImage(code("SECOND", BarcodeFormat.CODE_128));
        // With a timeout of 30 and no titles, single mode should finish on the EAN-13 code and
        // leave SECOND unread.
        Activity scanner = scan(false, 30, null, null);
        assertTrue(scanner.isFinishing());
        assertEquals(Arrays.asList("4006381333931"), result(scanner));
    }

    @Test
    public void multipleModeCollectsDistinctCodesUntilComplete() throws Exception {
        ZXingScannerView.enqueueImage(code("A-100", BarcodeFormat.CODE_128));
        // The same text in a second format counts as a duplicate and is collected once; only
        // distinct texts are kept.
        ZXingScannerView.enqueueImage(code("A-100", BarcodeFormat.CODE_39));
        ZXingScannerView.enqueueImage(code("B-200", BarcodeFormat.CODE_128));
        Activity scanner = scan(true, 30, "Done", "Stop");
        // Multiple mode keeps running after codes are read until Complete is clicked.
        assertFalse(scanner.isFinishing());
        TextView complete = scanner.findViewById(R.id.barcode_scanner_complete);
        assertEquals("Done", complete.getText().toString());
        assertEquals("Stop", ((TextView) scanner.findViewById(R.id.barcode_scanner_cancel)).getText().toString());
        complete.performClick();
        assertEquals(Arrays.asList("A-100", "B-200"), result(scanner));
    }

    @Test
    public void timeoutEndsTheScanWithTheCodesSoFar() throws Exception {
        ZXingScannerView.enqueueImage(code("C-300", BarcodeFormat.CODE_128));
        // The activity starts with no run, so the timing below counts from the start. After 4500
        // ms of the 5 second timeout the scan is still open. Another 1500 ms passes the timeout,
        // and the scan ends with the one code read.
        Activity scanner = host.start(new Intent(AppHost.app(), BarcodeScannerActivity.class)
                .putExtra("is_multiple", true).putExtra("timeout", 5));
        // The timer starts again after each code read; the clock is the main looper's.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertFalse(scanner.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(scanner.isFinishing());
        assertEquals(Arrays.asList("C-300"), result(scanner));
    }

    @Test
    public void cancelAnswersNoCodes() throws Exception {
        ZXingScannerView.enqueueImage(code("D-400", BarcodeFormat.CODE_128));
        Activity scanner = scan(true, 30, null, null);
        scanner.findViewById(R.id.barcode_scanner_cancel).performClick();
        // Cancel finishes with RESULT_CANCELED, which is why result(), which asserts RESULT_OK, is
        // not used here.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        assertTrue(scanner.isFinishing());
    }
}
