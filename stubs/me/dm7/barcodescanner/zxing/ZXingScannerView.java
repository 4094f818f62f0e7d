// Stand-in for the dm7 zxing scanner view (not served): the "camera" is a queue of images a run
// supplies with enqueueImage. startCamera decodes queued images with zxing core, restricted to the
// set formats, until one decodes, and posts handleResult on the main looper. An empty queue or a
// stopped camera delivers nothing; images that do not decode are used up.
package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class ZXingScannerView extends FrameLayout {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    public static final List<BarcodeFormat> ALL_FORMATS =
            Collections.unmodifiableList(Arrays.asList(BarcodeFormat.values()));

    private static final Deque<Object> sFrames = new ArrayDeque<>();

    private List<BarcodeFormat> mFormats = ALL_FORMATS;
    private ResultHandler mResultHandler;
    private int mSession;

    /** Queues an image for the camera to "see". */
    public static void enqueueImage(Bitmap image) {
        synchronized (sFrames) {
            sFrames.add(image);
        }
    }

    /** Queues an image file for the camera to "see". */
    public static void enqueueImage(File image) {
        synchronized (sFrames) {
            sFrames.add(image);
        }
    }

    public static void clearImages() {
        synchronized (sFrames) {
            sFrames.clear();
        }
    }

    public ZXingScannerView(Context context) {
        super(context);
    }

    public void setFormats(List<BarcodeFormat> formats) {
        mFormats = new ArrayList<>(formats);
    }

    public void setAutoFocus(boolean autoFocus) {
    }

    public void setResultHandler(ResultHandler resultHandler) {
        mResultHandler = resultHandler;
    }

    public void startCamera() {
        final int session = ++mSession;
        Result result = null;
        while (result == null) {
            Object frame;
            synchronized (sFrames) {
                frame = sFrames.poll();
            }
            if (frame == null) {
                return;
            }
            Bitmap bitmap = frame instanceof File ? BitmapFactory.decodeFile(((File) frame).getPath()) : (Bitmap) frame;
            if (bitmap != null) {
                result = decode(bitmap);
            }
        }
        final Result found = result;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (session == mSession && mResultHandler != null) {
                mResultHandler.handleResult(found);
            }
        });
    }

    public void stopCamera() {
        mSession++;
    }

    private Result decode(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, mFormats);
        try {
            return new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
        } catch (ReaderException e) {
            return null;
        }
    }
}
