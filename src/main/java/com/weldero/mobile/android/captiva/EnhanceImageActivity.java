package com.weldero.mobile.android.captiva;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.DocumentProjectActivity;

/**
 * Shows the captured image named by the extra "Filename". Done returns RESULT_OK with the path in
 * the extra "filepath"; cancel or back returns RESULT_CANCELED.
 */
public class EnhanceImageActivity extends Activity {
    private static final int MAX_IMAGE_SIDE = 2048;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enhance_image);

        final String filename = getIntent().getStringExtra("Filename");
        if (filename != null) {
            ((ImageView) findViewById(R.id.enhance_image_view)).setImageBitmap(BitmapFactory.decodeFile(filename, sampledOptions(filename)));
        }

        findViewById(R.id.enhance_image_cancel).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        findViewById(R.id.enhance_image_done).setOnClickListener(v -> {
            setResult(filename != null ? RESULT_OK : RESULT_CANCELED,
                    new Intent().putExtra(DocumentProjectActivity.DOCUMENT_CAPTURE_FILEPATH, filename));
            finish();
        });
    }

    /** Halves the decoded size until its longer side fits MAX_IMAGE_SIDE, to spare memory. */
    private static BitmapFactory.Options sampledOptions(String filename) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_IMAGE_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return options;
    }
}
