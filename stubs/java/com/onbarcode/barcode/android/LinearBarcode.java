// Stand-in for the OnBarcode Android barcode library (not the real library): the shared part of
// Code11, Code25, Code39, Code93 and Code128. The bars come from com.google.zxing's writers.
package com.onbarcode.barcode.android;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Collections;

/**
 * Draws one linear barcode: setX is the width of one module and setY the height of the bars, in
 * pixels; the margins are the white space around the bars and the text line.
 */
abstract class LinearBarcode {
    private String data;
    private float x = 1f;
    private float y = 80f;
    private float leftMargin;
    private float rightMargin;
    private float topMargin;
    private float bottomMargin;
    private AndroidFont textFont = new AndroidFont("sans-serif", 0, 12);

    /** The zxing symbology that draws the bars. */
    abstract BarcodeFormat format();

    /** The text that zxing encodes; the data itself unless a subclass must adapt it. */
    String contents(String data) {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void setLeftMargin(float leftMargin) {
        this.leftMargin = leftMargin;
    }

    public void setRightMargin(float rightMargin) {
        this.rightMargin = rightMargin;
    }

    public void setTopMargin(float topMargin) {
        this.topMargin = topMargin;
    }

    public void setBottomMargin(float bottomMargin) {
        this.bottomMargin = bottomMargin;
    }

    public void setTextFont(AndroidFont textFont) {
        this.textFont = textFont;
    }

    /**
     * Draws the barcode at the canvas's top-left corner on a white background, with the data
     * written under the bars. textArea places that line: its top is the baseline's height above
     * the bottom of the bars (so -25 puts it 25 px below them) and its left shifts it sideways
     * from the centre; its right and bottom are not used.
     *
     * @throws WriterException when the symbology cannot encode the data
     */
    public void drawBarcode(Canvas canvas, RectF textArea) throws WriterException {
        // With a size of 0 and no margin zxing gives the narrowest matrix: one column per module.
        BitMatrix bars = new MultiFormatWriter().encode(contents(data), format(), 0, 0,
                Collections.singletonMap(EncodeHintType.MARGIN, 0));
        float barsWidth = bars.getWidth() * x;
        float barsBottom = topMargin + y;

        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(Color.BLACK);
        text.setTypeface(textFont.typeface);
        text.setTextSize(textFont.size);
        text.setTextAlign(Paint.Align.CENTER);
        float baseline = barsBottom - textArea.top;

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawRect(0, 0, leftMargin + barsWidth + rightMargin,
                Math.max(barsBottom, baseline + text.descent()) + bottomMargin, paint);
        paint.setColor(Color.BLACK);
        for (int column = 0; column < bars.getWidth(); column++) {
            if (bars.get(column, 0)) {
                float left = leftMargin + column * x;
                canvas.drawRect(left, topMargin, left + x, barsBottom, paint);
            }
        }
        canvas.drawText(data, leftMargin + barsWidth / 2 + textArea.left, baseline, text);
    }
}
