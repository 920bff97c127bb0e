package com.velmevel.piano;

// The slider of the octave strip, in colours that stand out on its light background.
public class ReverbSlider extends Slider {

    public ReverbSlider(int id) {
        super(id);
        _trackColor = 0xFF252B3B;
        _fillColor = 0xFFBC5D1C;
        _knobColor = 0xFFF3B848;
    }
}
