// Stand-in for the OnBarcode Android barcode library (not the real library): Code 93, drawn by
// com.google.zxing's Code 93 writer.
package com.onbarcode.barcode.android;

import com.google.zxing.BarcodeFormat;

public class Code93 extends LinearBarcode {
    @Override
    BarcodeFormat format() {
        return BarcodeFormat.CODE_93;
    }
}
