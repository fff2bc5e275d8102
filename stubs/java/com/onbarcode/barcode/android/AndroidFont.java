// Stand-in for the OnBarcode Android barcode library (not the real library).
package com.onbarcode.barcode.android;

import android.graphics.Typeface;

/**
 * The font of the human-readable line under the bars: a family name, a Typeface style and a
 * size in pixels.
 */
public class AndroidFont {
    final Typeface typeface;
    final float size;

    public AndroidFont(String family, int style, int size) {
        this.typeface = Typeface.create(family, style);
        this.size = size;
    }
}
