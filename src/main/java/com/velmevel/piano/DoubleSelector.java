package com.velmevel.piano;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.MotionEvent;

// Two steppers side by side, tone on the left and detune on the right, each with an up and a
// down arrow. A tap on an arrow steps by one; a vertical drag steps by one for each tenth of the
// height moved, up being +.
public class DoubleSelector {

    public interface DoubleSelectorListener {
        void changeValue(float value, boolean bTone);   // a step of +1 or -1
        void redraw();      // the pressed arrow changed
        void doredraw();    // a change ended
    }

    protected Rect _bounds = new Rect();
    private Rect _tmpRct = new Rect();
    private TextPaint _paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private Path _path = new Path();
    private boolean _bHitted = false;   // the press began inside the bounds
    private boolean _bTone = false;     // the pressed stepper is the tone one
    private boolean _bUp = false;       // the pressed arrow is the upper one
    private boolean _bDragged = false;  // the press turned into a drag
    private int _lastY = 0;             // where the last drag step was taken
    private DoubleSelectorListener _listener = null;

    public void setListener(DoubleSelectorListener listener) {
        _listener = listener;
    }

    public void setBounds(Rect bnds) {
        _bounds.set(bnds);
        _paint.setTextSize(_bounds.height() / 8);
    }

    public void draw(Canvas canvas) {
        int half = _bounds.width() / 2;
        drawStepper(canvas, _bounds.left, half, true, "tone");
        drawStepper(canvas, _bounds.left + half, half, false, "detune");
    }

    private void drawStepper(Canvas canvas, int left, int width, boolean bTone, String name) {
        int h = _bounds.height();
        int margin = width / 10;
        int midY = _bounds.top + h / 2;
        drawArrow(canvas, left + margin, _bounds.top + margin, left + width - margin, midY - margin, true, bTone);
        drawArrow(canvas, left + margin, midY + margin, left + width - margin, _bounds.bottom - margin, false, bTone);
        _paint.setColor(0xFF949086);
        _paint.getTextBounds(name, 0, name.length(), _tmpRct);
        canvas.drawText(name, left + (width - _tmpRct.width()) / 2, midY + _tmpRct.height() / 2, _paint);
    }

    // A triangle pointing up or down; the pressed one is drawn in the highlight colour.
    private void drawArrow(Canvas canvas, int l, int t, int r, int b, boolean bUp, boolean bTone) {
        boolean pressed = _bHitted && !_bDragged && _bTone == bTone && _bUp == bUp;
        _paint.setStyle(Paint.Style.FILL);
        _paint.setColor(pressed ? 0xFFF3B848 : 0xFFBC5D1C);
        _path.reset();
        int mid = (l + r) / 2;
        if (bUp) {
            _path.moveTo(mid, t);
            _path.lineTo(r, b);
            _path.lineTo(l, b);
        } else {
            _path.moveTo(l, t);
            _path.lineTo(r, t);
            _path.lineTo(mid, b);
        }
        _path.close();
        canvas.drawPath(_path, _paint);
    }

    private boolean isTone(int x) {
        return x < _bounds.left + _bounds.width() / 2;
    }

    private boolean isUp(int y) {
        return y < _bounds.top + _bounds.height() / 2;
    }

    // Handles a touch event; returns true if the selector took it.
    public boolean handleTouchEvent(MotionEvent motionEvent) {
        final int xx = (int) motionEvent.getX();
        final int yy = (int) motionEvent.getY();

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                _bHitted = _bounds.contains(xx, yy);
                if (_bHitted) {
                    _bTone = isTone(xx);
                    _bUp = isUp(yy);
                    _bDragged = false;
                    _lastY = yy;
                    if (_listener != null) {
                        _listener.redraw();
                    }
                }
                return _bHitted;

            case MotionEvent.ACTION_MOVE: {
                if (!_bHitted) {
                    return false;
                }
                int step = Math.max(1, _bounds.height() / 10);
                while (Math.abs(_lastY - yy) >= step) {
                    int sign = yy < _lastY ? 1 : -1;
                    _lastY -= sign * step;
                    _bDragged = true;
                    if (_listener != null) {
                        _listener.changeValue(sign, _bTone);
                    }
                }
                return true;
            }

            case MotionEvent.ACTION_UP:
                if (!_bHitted) {
                    return false;
                }
                _bHitted = false;
                // A tap counts only when released on the arrow it pressed.
                if (!_bDragged && _bounds.contains(xx, yy) && isTone(xx) == _bTone && isUp(yy) == _bUp
                        && _listener != null) {
                    _listener.changeValue(_bUp ? 1 : -1, _bTone);
                }
                if (_listener != null) {
                    _listener.doredraw();
                }
                return true;

            case MotionEvent.ACTION_CANCEL: {
                boolean hitted = _bHitted;
                _bHitted = false;
                return hitted;
            }
        }
        return _bHitted;
    }
}
