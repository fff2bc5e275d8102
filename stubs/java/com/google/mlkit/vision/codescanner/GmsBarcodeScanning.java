// Stand-in for ML Kit's code scanner (not the real library, which needs Google Play services and a
// camera). A scan reads the image file named by the Java system property "scanner.qr_image"
// (e.g. -Dscanner.qr_image=/path/to/code.png, or System.setProperty in a test) and decodes it with
// com.google.zxing. With the property unset or empty the scan is canceled, as when the user backs
// out of a real scanner; an unreadable file or an image without a code of the asked formats fails
// the scan.
package com.google.mlkit.vision.codescanner;

import android.content.Context;

import com.google.android.gms.common.Feature;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class GmsBarcodeScanning {
    /** The system property that names the image file a scan reads. */
    public static final String IMAGE_PROPERTY = "scanner.qr_image";

    /** A scanner that looks for every format zxing reads. */
    public static GmsBarcodeScanner getClient(Context context) {
        return new FileScanner(new int[0]);
    }

    public static GmsBarcodeScanner getClient(Context context, GmsBarcodeScannerOptions options) {
        return new FileScanner(options.formats);
    }

    private static class FileScanner implements GmsBarcodeScanner {
        private final int[] formats;

        FileScanner(int[] formats) {
            this.formats = formats;
        }

        @Override
        public Feature[] getOptionalFeatures() {
            // Nothing to install: the stand-in needs no Play services module.
            return new Feature[0];
        }

        @Override
        public Task<Barcode> startScan() {
            String path = System.getProperty(IMAGE_PROPERTY);
            if (path == null || path.isEmpty()) {
                return Tasks.forCanceled();
            }
            try {
                BufferedImage image = ImageIO.read(new File(path));
                if (image == null) {
                    throw new IOException("Not a readable image: " + path);
                }
                int width = image.getWidth();
                int height = image.getHeight();
                int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);

                Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
                hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
                List<BarcodeFormat> wanted = new ArrayList<>();
                for (int format : formats) {
                    if (format == Barcode.FORMAT_QR_CODE) {
                        wanted.add(BarcodeFormat.QR_CODE);
                    }
                }
                if (!wanted.isEmpty()) {
                    hints.put(DecodeHintType.POSSIBLE_FORMATS, wanted);
                }
                String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(width, height, pixels))), hints).getText();
                return Tasks.forResult(new Barcode(text));
            } catch (Exception e) {
                return Tasks.forException(e);
            }
        }
    }
}
