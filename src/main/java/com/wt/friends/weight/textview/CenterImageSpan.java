/*
 * Draws an ImageSpan's drawable vertically centred between the text's ascent and descent rather
 * than resting on the baseline.
 */
package com.wt.friends.weight.textview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * 用于居中显示图片
 */

public class CenterImageSpan extends ImageSpan {
    public CenterImageSpan(Drawable drawable) {
        super(drawable);
    }

    public CenterImageSpan(Bitmap bitmap) {
        super(bitmap);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable drawable = getDrawable();
        Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
        // Example: a baseline y of 50, ascent of -40 and descent of 10 give a text middle of 35; a
        // drawable whose bounds bottom is 20 is drawn from 25 to 45.
        canvas.save();
        //字体显示的中间位置
        int transY = (fontMetricsInt.descent + y + y + fontMetricsInt.ascent) / 2;
        //调整为图片显示中间位置
        transY = transY - (drawable.getBounds().bottom) / 2;
        //平移
        canvas.translate(x, transY);
        drawable.draw(canvas);
        canvas.restore();
    }
}
