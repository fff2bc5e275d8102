// Stand-in for the OnBarcode Android barcode library (not the real library): Code 128, drawn by
// com.google.zxing's Code 128 writer.
package com.onbarcode.barcode.android;

import com.google.zxing.BarcodeFormat;

public class Code128 extends LinearBarcode {
    @Override
    BarcodeFormat format() {
        return BarcodeFormat.CODE_128;
    }
}
