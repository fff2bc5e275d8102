// Stand-in for ML Kit's barcode class (not the real library), made by the stand-in code scanner.
package com.google.mlkit.vision.barcode.common;

/**
 * A decoded barcode.
 */
public class Barcode {
    public static final int FORMAT_QR_CODE = 256;

    private final String rawValue;

    public Barcode(String rawValue) {
        this.rawValue = rawValue;
    }

    /** The text the code holds. */
    public String getRawValue() {
        return rawValue;
    }
}
