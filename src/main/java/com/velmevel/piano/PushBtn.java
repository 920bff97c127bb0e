package com.velmevel.piano;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.MotionEvent;

// A toggle button with a word on it.
public class PushBtn {

    public interface ButtonListener {
        void onClick(int id);       // the state was toggled by a release inside the button
        void playClick(int id);     // the button was pressed
    }

    public int _state = 0;          // 0 off, 1 on

    private int _id;
    private String _text = "";
    private int _selectColor = 0xFFF3B848;  // fill while on
    protected Rect _bounds = new Rect();
    private Rect _tmpRct = new Rect();
    private TextPaint _paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private boolean _bHitted = false;   // the press began inside the button
    private ButtonListener _listener = null;

    public PushBtn(int id) {
        _id = id;
    }

    public void setListener(ButtonListener listener) {
        _listener = listener;
    }

    public void setText(String text) {
        _text = text;
    }

    public void setSelectColor(int color) {
        _selectColor = color;
    }

    public void setBounds(Rect bnds) {
        _bounds.set(bnds);
        _paint.setTextSize(_bounds.height() * 2 / 5);
    }

    public boolean isOn() {
        return _state == 1;
    }

    public void switchOn() {
        _state = 1;
    }

    public void switchOff() {
        _state = 0;
    }

    public void draw(Canvas canvas) {
        int margin = _bounds.height() / 10;
        _tmpRct.set(_bounds.left + margin, _bounds.top + margin, _bounds.right - margin, _bounds.bottom - margin);
        _paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // On: filled with the select colour and dark text. Off: a grey frame with grey text.
        if (isOn()) {
            _paint.setColor(_selectColor);
            canvas.drawRect(_tmpRct, _paint);
            _paint.setColor(0xff210900);
        } else {
            _paint.setColor(0xFF949086);
            _paint.setStyle(Paint.Style.STROKE);
            _paint.setStrokeWidth(Math.max(1, margin / 2));
            canvas.drawRect(_tmpRct, _paint);
            _paint.setStyle(Paint.Style.FILL_AND_STROKE);
            _paint.setStrokeWidth(0);
        }
        _paint.getTextBounds(_text, 0, _text.length(), _tmpRct);
        canvas.drawText(_text, _bounds.left + (_bounds.width() - _tmpRct.width()) / 2,
                _bounds.top + (_bounds.height() + _tmpRct.height()) / 2, _paint);
    }

    // Handles a touch event; returns true if the button took it.
    public boolean handleTouchEvent(MotionEvent motionEvent) {
        final int action = motionEvent.getActionMasked();
        final boolean inside = _bounds.contains((int) motionEvent.getX(), (int) motionEvent.getY());

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                _bHitted = inside;
                if (inside && _listener != null) {
                    _listener.playClick(_id);
                }
                return inside;

            case MotionEvent.ACTION_UP:
                if (!_bHitted) {
                    return false;
                }
                _bHitted = false;
                // A release outside the button leaves the state as it was.
                if (inside) {
                    _state = 1 - _state;
                    if (_listener != null) {
                        _listener.onClick(_id);
                    }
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
