package com.velmevel.piano;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

// Shows the tone and the detune of an oscillator, signed, above the double selector.
public class SelectorDisplay {

    private Rect _bounds = new Rect();
    private Rect _tmpRct = new Rect();
    private TextPaint _paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    public void setBounds(Rect bnds) {
        _bounds.set(bnds);
        _paint.setTextSize(_bounds.height() / 3);
    }

    public void draw(Canvas canvas, int tone, int detune) {
        int margin = _bounds.height() / 10;
        _tmpRct.set(_bounds.left + margin, _bounds.top + margin, _bounds.right - margin, _bounds.bottom - margin);
        _paint.setStyle(Paint.Style.FILL);
        _paint.setColor(0xff210900);
        canvas.drawRect(_tmpRct, _paint);
        _paint.setColor(0xFFF3B848);
        int half = _bounds.width() / 2;
        drawValue(canvas, String.format("tone %+d", tone), _bounds.left, half);
        drawValue(canvas, String.format("detune %+d", detune), _bounds.left + half, half);
    }

    // Writes the text centred in the column of the given left edge and width.
    private void drawValue(Canvas canvas, String text, int left, int width) {
        _paint.getTextBounds(text, 0, text.length(), _tmpRct);
        canvas.drawText(text, left + (width - _tmpRct.width()) / 2,
                _bounds.top + (_bounds.height() + _tmpRct.height()) / 2, _paint);
    }
}
