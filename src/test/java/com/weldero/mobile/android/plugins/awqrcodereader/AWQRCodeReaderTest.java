package com.weldero.mobile.android.plugins.awqrcodereader;

import static com.weldero.mobile.android.activities.QRCodeScannerActivityTest.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.google.zxing.BarcodeFormat;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.GatewayRule;
import com.weldero.mobile.android.JsBridge;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.BarcodeScannerActivity;
import com.weldero.mobile.android.activities.QRCodeScannerActivity;

import org.apache.cordova.PluginResult;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/** C1/C2 from a running app: AWQRCodeReader "scan" and "barcode" open the scanners and answer what they read. */
@RunWith(RobolectricTestRunner.class)
public class AWQRCodeReaderTest {
    @Rule
    public GatewayRule rule = new GatewayRule();

    @Test
    public void scanAndBarcodeAnswerWhatTheScannersRead() throws Exception {
        ZXingScannerView.clearImages();
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.CAMERA);
        rule.installApp("hello");
        AppViewActivity app = rule.launchApp("hello");
        JsBridge js = JsBridge.of(rule.host, app);

        ZXingScannerView.enqueueImage(code("WO-2024-0815", BarcodeFormat.QR_CODE));
        PluginResult read = js.exec("AWQRCodeReader", "scan", "[]");
        assertEquals(PluginResult.Status.OK.ordinal(), read.getStatus());
        assertEquals("WO-2024-0815", read.getStrMessage());
        assertTrue(rule.host.current() == app);

        String id = js.call("AWQRCodeReader", "scan", "[]");
        rule.host.runUntil(QRCodeScannerActivity.class, 10000).findViewById(R.id.qr_scanner_cancel).performClick();
        PluginResult cancelled = js.await(id, 1, 20000);
        assertEquals(PluginResult.Status.ERROR.ordinal(), cancelled.getStatus());
        assertEquals("Unable to read QR Code", cancelled.getStrMessage());

        // barcode [multiple, timeout, finishTitle, cancelTitle]
        ZXingScannerView.enqueueImage(code("PART-1", BarcodeFormat.CODE_128));
        ZXingScannerView.enqueueImage(code("PART-2", BarcodeFormat.CODE_128));
        String barcode = js.call("AWQRCodeReader", "barcode", "[true, 30, \"Finish\", null]");
        rule.host.runUntil(BarcodeScannerActivity.class, 10000);
        rule.host.run(1000).findViewById(R.id.barcode_scanner_complete).performClick();
        PluginResult codes = js.await(barcode, 1, 20000);
        assertEquals(PluginResult.Status.OK.ordinal(), codes.getStatus());
        assertEquals("[\"PART-1\",\"PART-2\"]", codes.getMessage());
    }
}
