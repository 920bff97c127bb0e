package com.velmevel.piano;

import android.graphics.Rect;

// The slider standing upright, value 0 at the bottom. Its pointer stands right of the middle of
// the bounds, leaving room on its left for the letter the view writes.
public class VSlider extends Slider {

    public VSlider(int id) {
        super(id);
    }

    @Override
    public void setBounds(Rect bnds) {
        _bounds.set(bnds);
        int w = _bounds.width();
        _pointer.set(_bounds.left + w / 2, _bounds.top, _bounds.left + w * 3 / 4, _bounds.bottom);
    }

    // The left edge of the pointer.
    @Override
    public int getPointerTop() {
        return _pointer.left;
    }

    @Override
    protected double valueAt(int x, int y) {
        return (_pointer.bottom - y) / (double) Math.max(1, _pointer.height());
    }

    @Override
    protected void valueRect(Rect filled, Rect knob) {
        int knobH = Math.max(2, _pointer.width() / 4);
        int y = _pointer.bottom - (int) (_value * _pointer.height());
        filled.set(_pointer.left, y, _pointer.right, _pointer.bottom);
        knob.set(_pointer.left, y - knobH / 2, _pointer.right, y + knobH / 2);
    }
}
