// Stand-in for the OnBarcode Android barcode library (not the real library): Code 11. zxing has
// no Code 11 writer, so this draws Codabar, the nearest one (also a discrete symbology for digits
// and '-'); scanners read it as Codabar, not as Code 11.
package com.onbarcode.barcode.android;

import com.google.zxing.BarcodeFormat;

public class Code11 extends LinearBarcode {
    @Override
    BarcodeFormat format() {
        return BarcodeFormat.CODABAR;
    }
}
