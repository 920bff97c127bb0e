package com.velmevel.piano;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.MotionEvent;

// A row of square buttons, one per wave type, in the order SoundPlayer numbers them.
public class WaveTypeSelector {

    public interface WaveTypeListener {
        void onWaveTypeChanged(int type);   // a button became the active one
        void doredraw();                    // asks for a redraw
    }

    private static final String[] NAMES = {"sin", "tri", "saw", "sqr"};

    protected Rect _bounds = new Rect();
    private Rect _tmpRct = new Rect();
    private TextPaint _paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private int _buttonW = 1;       // side of one square button
    private int _activeType = 0;
    private int _hitType = -1;      // the pressed button, -1 for none
    private WaveTypeListener _listener = null;

    public void setListener(WaveTypeListener listener) {
        _listener = listener;
    }

    public void setBounds(Rect bnds) {
        _bounds.set(bnds);
        _buttonW = Math.max(1, Math.min(_bounds.width() / NAMES.length, _bounds.height()));
        _paint.setTextSize(_buttonW * 2 / 5);
    }

    public void setWaveType(int type) {
        _activeType = type;
    }

    public void draw(Canvas canvas) {
        int margin = _buttonW / 10;
        int t = _bounds.top + (_bounds.height() - _buttonW) / 2;
        for (int i = 0; i < NAMES.length; i++) {
            int l = _bounds.left + i * _buttonW;
            _tmpRct.set(l + margin, t + margin, l + _buttonW - margin, t + _buttonW - margin);
            _paint.setStyle(Paint.Style.FILL);
            // Pressed: light grey with dark text; active: dark with yellow text; others: grey text.
            int textColor = 0xFF949086;
            if (i == _hitType) {
                _paint.setColor(0xFF949086);
                canvas.drawRect(_tmpRct, _paint);
                textColor = 0xff210900;
            } else if (i == _activeType) {
                _paint.setColor(0xff210900);
                canvas.drawRect(_tmpRct, _paint);
                textColor = 0xFFF3B848;
            }
            _paint.setColor(textColor);
            _paint.getTextBounds(NAMES[i], 0, NAMES[i].length(), _tmpRct);
            canvas.drawText(NAMES[i], l + (_buttonW - _tmpRct.width()) / 2, t + (_buttonW + _tmpRct.height()) / 2, _paint);
        }
    }

    // The button under a point inside the bounds, or -1 right of the last one.
    private int hit(int x) {
        int i = (x - _bounds.left) / _buttonW;
        return i < NAMES.length ? i : -1;
    }

    // Handles a touch event; returns true if the selector took it.
    public boolean handleTouchEvent(MotionEvent motionEvent) {
        final int xx = (int) motionEvent.getX();
        final int yy = (int) motionEvent.getY();
        final boolean inside = _bounds.contains(xx, yy);

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                _hitType = inside ? hit(xx) : -1;
                if (_hitType >= 0 && _listener != null) {
                    _listener.doredraw();
                }
                return _hitType >= 0;

            case MotionEvent.ACTION_UP:
                if (_hitType < 0) {
                    return false;
                }
                // Only a release on the pressed button selects it.
                if (inside && hit(xx) == _hitType) {
                    _activeType = _hitType;
                    if (_listener != null) {
                        _listener.onWaveTypeChanged(_activeType);
                    }
                }
                _hitType = -1;
                if (_listener != null) {
                    _listener.doredraw();
                }
                return true;

            case MotionEvent.ACTION_CANCEL: {
                boolean hitted = _hitType >= 0;
                _hitType = -1;
                return hitted;
            }
        }
        return _hitType >= 0;
    }
}
