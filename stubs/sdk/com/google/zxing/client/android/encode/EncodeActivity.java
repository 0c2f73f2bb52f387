// A stand-in for the Barcode Scanner's encode screen, for running here: zxing core renders the QR code
// of the intent's ENCODE_DATA into the layout's R.id.image_view.
package com.google.zxing.client.android.encode;

import android.graphics.Bitmap;
import android.os.Environment;
import android.view.Menu;
import android.widget.ImageView;

import com.albetra.BaseActionBarActivity;
import com.albetra.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.EnumMap;
import java.util.Map;

public abstract class EncodeActivity extends BaseActionBarActivity {
    private Bitmap bitmap;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.encode, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Renders the code at dimension pixels square, its dark modules in color on white, and shows
     * it. Data too long for a QR code leaves no image.
     */
    public void encode(int dimension, int color) {
        bitmap = null;
        String data = getIntent().getStringExtra("ENCODE_DATA");
        if (data != null) {
            Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            try {
                BitMatrix matrix = new MultiFormatWriter().encode(data, BarcodeFormat.QR_CODE, dimension, dimension,
                        hints);
                int width = matrix.getWidth();
                int height = matrix.getHeight();
                int[] pixels = new int[width * height];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        pixels[y * width + x] = matrix.get(x, y) ? color : 0xFFFFFFFF;
                    }
                }
                bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
            } catch (WriterException e) {
                bitmap = null;
            }
        }
        ImageView view = (ImageView) findViewById(R.id.image_view);
        if (view != null) {
            view.setImageBitmap(bitmap);
        }
    }

    /**
     * Returns the code's image; with onlyBitmap false it is first saved as a PNG in the app's
     * pictures folder, and null is returned when that fails. Null too when there is no image.
     */
    public Bitmap share(boolean onlyBitmap) {
        if (bitmap == null || onlyBitmap) {
            return bitmap;
        }
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = getFilesDir();
        }
        File file = new File(dir, "QR_" + System.currentTimeMillis() + ".png");
        OutputStream out = null;
        try {
            dir.mkdirs();
            out = new FileOutputStream(file);
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) ? bitmap : null;
        } catch (IOException e) {
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // the PNG is written already
                }
            }
        }
    }
}
