package com.velmevel.piano;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

// A horizontal slider with a value from 0 to 1. Its pointer fills the lower half of the bounds,
// leaving the upper half for the label the views write above it.
public class Slider {

    public interface SliderListener {
        void onSliderChanged(int id, double value);     // the user moved the slider
        void sliderredraw();                            // asks for a redraw
    }

    protected int _id;
    protected double _value = 0;
    protected Rect _bounds = new Rect();
    protected Rect _pointer = new Rect();   // the area the pointer is drawn in
    protected Rect _tmpRct = new Rect();
    protected Rect _knob = new Rect();
    protected Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected int _trackColor = 0xFF949086;
    protected int _fillColor = 0xFFBC5D1C;
    protected int _knobColor = 0xFFF3B848;
    protected boolean _bHitted = false;     // the press began inside the bounds
    protected SliderListener _listener = null;

    public Slider(int id) {
        _id = id;
    }

    public void setListener(SliderListener listener) {
        _listener = listener;
    }

    public void setBounds(Rect bnds) {
        _bounds.set(bnds);
        _pointer.set(_bounds.left, _bounds.top + _bounds.height() / 2, _bounds.right, _bounds.bottom);
    }

    public void setValue(double value) {
        _value = value;
    }

    public double getValue() {
        return _value;
    }

    public int getPointerTop() {
        return _pointer.top;
    }

    public int getLeft() {
        return _bounds.left;
    }

    public int getTop() {
        return _bounds.top;
    }

    public int getWidth() {
        return _bounds.width();
    }

    public int getHeight() {
        return _bounds.height();
    }

    // The value at a touch point.
    protected double valueAt(int x, int y) {
        return (x - _pointer.left) / (double) Math.max(1, _pointer.width());
    }

    // The part of the pointer that shows the value, and the knob at its end.
    protected void valueRect(Rect filled, Rect knob) {
        int knobW = Math.max(2, _pointer.height() / 4);
        int x = _pointer.left + (int) (_value * _pointer.width());
        filled.set(_pointer.left, _pointer.top, x, _pointer.bottom);
        knob.set(x - knobW / 2, _pointer.top, x + knobW / 2, _pointer.bottom);
    }

    public void draw(Canvas canvas) {
        _paint.setStyle(Paint.Style.FILL);
        _paint.setColor(_trackColor);
        canvas.drawRect(_pointer, _paint);
        valueRect(_tmpRct, _knob);
        _paint.setColor(_fillColor);
        canvas.drawRect(_tmpRct, _paint);
        _paint.setColor(_knobColor);
        canvas.drawRect(_knob, _paint);
    }

    private void change(MotionEvent motionEvent) {
        _value = Math.max(0, Math.min(1, valueAt((int) motionEvent.getX(), (int) motionEvent.getY())));
        if (_listener != null) {
            _listener.onSliderChanged(_id, _value);
            _listener.sliderredraw();
        }
    }

    // Handles a touch event; returns true if the slider took it.
    public boolean handleTouchEvent(MotionEvent motionEvent) {
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                _bHitted = _bounds.contains((int) motionEvent.getX(), (int) motionEvent.getY());
                if (_bHitted) {
                    change(motionEvent);
                }
                return _bHitted;

            case MotionEvent.ACTION_MOVE:
                if (_bHitted) {
                    change(motionEvent);
                }
                return _bHitted;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                boolean hitted = _bHitted;
                _bHitted = false;
                return hitted;
            }
        }
        return _bHitted;
    }
}
