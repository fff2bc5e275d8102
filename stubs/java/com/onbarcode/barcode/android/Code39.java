// Stand-in for the OnBarcode Android barcode library (not the real library): Code 39, drawn by
// com.google.zxing's Code 39 writer.
package com.onbarcode.barcode.android;

import com.google.zxing.BarcodeFormat;

public class Code39 extends LinearBarcode {
    @Override
    BarcodeFormat format() {
        return BarcodeFormat.CODE_39;
    }
}
