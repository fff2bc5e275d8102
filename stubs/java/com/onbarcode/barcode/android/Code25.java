// Stand-in for the OnBarcode Android barcode library (not the real library): Code 25 (2 of 5).
// zxing's nearest writer is Interleaved 2 of 5 (ITF), which only takes an even number of digits,
// so odd-length data gets a leading 0.
package com.onbarcode.barcode.android;

import com.google.zxing.BarcodeFormat;

public class Code25 extends LinearBarcode {
    @Override
    BarcodeFormat format() {
        return BarcodeFormat.ITF;
    }

    @Override
    String contents(String data) {
        return data.length() % 2 == 0 ? data : "0" + data;
    }
}
