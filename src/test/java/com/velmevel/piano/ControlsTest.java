/*
 * Drives the piano's on-screen controls with real touch events and checks what reaches the shared
 * SoundPlayer and the audio that is heard. The helpers wave and arrow work out touch points from
 * each control's current bounds, so the tests follow the layout instead of fixed pixels. tap sends
 * a down and then an up at one point. The activity is launched by PianoCase on the first call to
 * piano().
 */
package com.velmevel.piano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;

import org.junit.Test;

public class ControlsTest extends PianoCase
{
	/** Wave button i of a panel. */
	private static Point wave(GeneratorView gen, int i)
	{
		Rect b = gen._typeSelector._bounds;
		// This uses the same button side as WaveTypeSelector.setBounds, the smaller of a quarter
		// of the width and the height. With bounds 400 wide and 80 high, w is 80 and button 3 is
		// centred at left + 280.
		int w = Math.min(b.width() / 4, b.height());
		return new Point(b.left + w * i + w / 2, b.centerY());
	}

	/** The upper or lower arrow of the tone or detune stepper of a panel. */
	private static Point arrow(GeneratorView gen, boolean tone, boolean up)
	{
		Rect b = gen._selector._bounds;
		// The tone stepper is taken as the left half and the detune stepper as the right half. x
		// falls at one or three quarters of the width, and y at the upper or lower quarter of the
		// height.
		return new Point(b.left + b.width() * (tone ? 1 : 3) / 4, b.top + b.height() * (up ? 1 : 3) / 4);
	}

	@Test
	public void reverbSliderSetsReverbAndSnapsAtItsEnds()
	{
		OctaveView octs = piano().octaves();
		tap(octs, at(octs._reverb, 0.5));
		assertEquals(0.5, sound()._reverb, 0.01);
		// Near either end the slider snaps: 0.05 reads as exactly 0 and 0.97 as exactly 1, while
		// 0.5 maps straight through.
		tap(octs, at(octs._reverb, 0.05));
		assertEquals(0, sound()._reverb, 0);
		tap(octs, at(octs._reverb, 0.97));
		assertEquals(1, sound()._reverb, 0);
	}

	@Test
	public void onOffButtonTakesTheOscillatorOutOfEveryVoice() throws Exception
	{
		// With no reverb nothing rings on after the oscillator is cut, so heardNow can fall to 0.
		piano().onReverbSet(0);
		// White key 5 sounds at 440 Hz in the starting octave, as every frequency check here
		// expects.
		touch(piano().keys(), MotionEvent.ACTION_DOWN, key(5, false));
		GeneratorView gen1 = piano().generatorView1();
		GeneratorView gen3 = piano().generatorView3();
		tap(gen1, center(gen1._playBtn._bounds));
		assertFalse(gen1._playBtn.isOn() || sound().getOscillator(0)._bOn);
		// With oscillator 0 off and no reverb, the track stops writing altogether instead of
		// writing silence.
		assertEquals(0, heardNow());
		tap(gen3, center(gen3._playBtn._bounds));
		assertTrue(gen3._playBtn.isOn() && sound().getOscillator(2)._bOn);
		// Turning panel 3 on brings sound back for the key that is still held.
		assertEquals(440, frequency(hear(22050)), 3);
	}

	@Test
	public void waveButtonsChangeTheShape()
	{
		GeneratorView gen1 = piano().generatorView1();
		// The button's index is the wave-type number stored in the oscillator.
		tap(gen1, wave(gen1, 3));
		assertEquals(3, sound().getOscillator(0).getWaveType());
		tap(gen1, wave(gen1, 1));
		assertEquals(1, sound().getOscillator(0).getWaveType());
	}

	@Test
	public void toneAndDetuneShiftSoundingKeys() throws Exception
	{
		GeneratorView gen1 = piano().generatorView1();
		touch(piano().keys(), MotionEvent.ACTION_DOWN, key(5, false));
		// One step up from tone 0 lands on 7 semitones, so the held key should sound at 440 ×
		// 2^(7/12), about 659 Hz.
		tap(gen1, arrow(gen1, true, true));
		assertEquals(7, gen1._tone);
		assertEquals(440 * Math.pow(2, 7 / 12.0), frequency(hear(22050)), 3);
		tap(gen1, arrow(gen1, true, false));
		tap(gen1, arrow(gen1, false, false));
		assertEquals(0, gen1._tone);
		assertEquals(-1, sound().getOscillator(0).getDetune());
		// a drag of three tenths of the selector's height upwards
		Point p = arrow(gen1, false, false);
		touch(gen1, MotionEvent.ACTION_DOWN, p);
		// The extra pixel carries the drag just past three tenths. The detune then climbs three
		// steps, from -1 to 2.
		p.y -= gen1._selector._bounds.height() * 3 / 10 + 1;
		touch(gen1, MotionEvent.ACTION_MOVE, p);
		touch(gen1, MotionEvent.ACTION_UP, p);
		assertEquals(2, gen1._detune);
		// 2 cents lifts 440 Hz by only about 0.5 Hz. The longer window of 44100 frames makes the
		// crossing count steadier.
		assertEquals(440 * Math.pow(2, 2 / 1200.0), frequency(hear(44100)), 3);
		// stepping up past the last tone, then once down, gives the tone below the last
		for (int i = 0; i < 5; i++)
			tap(gen1, arrow(gen1, true, true));
		// Five steps pass the top of the list, and the tone stays clamped at 24 instead of
		// wrapping round.
		assertEquals(24, gen1._tone);
		tap(gen1, arrow(gen1, true, false));
		assertEquals(19, gen1._tone);
	}

	@Test
	public void levelAndModulationSliders()
	{
		GeneratorView gen1 = piano().generatorView1();
		tap(gen1, at(gen1._volume, 0.5));
		// The level is the square of the slider position, so 0.5 gives 0.25.
		assertEquals(0.25, sound().getOscillator(0).getVolume(), 0.01);
		tap(gen1, at(gen1._modulator, 0.8));
		// Modulation follows the slider linearly.
		assertEquals(0.8, sound().getOscillator(0).getModulation(), 0.01);
	}

	@Test
	public void envButtonSwapsToTheEnvelopePage()
	{
		GeneratorViewEnv gen2 = piano().generatorView2();
		tap(gen2, center(gen2._envBtn._bounds));
		assertTrue(gen2._bEnvelope);
		tap(gen2, at(gen2._sliderA, 0.5));
		tap(gen2, at(gen2._sliderS, 0.3));
		tap(gen2, at(gen2._sliderR, 0.6));
		// Attack and release are squared (0.5 → 0.25, 0.6 → 0.36), while sustain is taken as it
		// stands.
		assertEquals(0.25, sound().getAttack(), 0.01);
		assertEquals(0.3, sound().getSustain(), 0.01);
		assertEquals(0.36, sound().getRelease(), 0.01);
		tap(gen2, center(gen2._envBtn._bounds));
		assertFalse(gen2._bEnvelope);
	}

	@Test
	public void releaseAwayFromThePressedControlDoesNothing()
	{
		GeneratorView gen1 = piano().generatorView1();
		touch(gen1, MotionEvent.ACTION_DOWN, center(gen1._playBtn._bounds));
		// The up lands on the stepper, away from the button, so the button must not toggle.
		touch(gen1, MotionEvent.ACTION_UP, center(gen1._selector._bounds));
		assertTrue(gen1._playBtn.isOn() && sound().getOscillator(0)._bOn);
		touch(gen1, MotionEvent.ACTION_DOWN, wave(gen1, 1));
		// This follows WaveTypeSelector's rule for releases, so the type stays at its starting
		// value of 0.
		touch(gen1, MotionEvent.ACTION_UP, wave(gen1, 2));
		assertEquals(0, sound().getOscillator(0).getWaveType());
		touch(gen1, MotionEvent.ACTION_DOWN, arrow(gen1, true, true));
		touch(gen1, MotionEvent.ACTION_UP, arrow(gen1, true, false));
		// A press on one arrow with a release on the other leaves the tone unchanged.
		assertEquals(0, gen1._tone);
	}

	@Test
	public void sliderClampsAtItsEnds()
	{
		GeneratorView gen1 = piano().generatorView1();
		Slider volume = gen1._volume;
		touch(gen1, MotionEvent.ACTION_DOWN, at(volume, 0.5));
		// The move goes to twice the slider's width at y 0, outside the slider. It still drives
		// the slider because the press began on it. The value clamps to 1, and so does the squared
		// volume.
		touch(gen1, MotionEvent.ACTION_MOVE, new Point(volume.getLeft() + volume.getWidth() * 2, 0));
		assertEquals(1, volume.getValue(), 0);
		assertEquals(1, sound().getOscillator(0).getVolume(), 0);
		touch(gen1, MotionEvent.ACTION_MOVE, new Point(-10, 0));
		// Moving off the left edge clamps the value to 0.
		touch(gen1, MotionEvent.ACTION_UP, new Point(-10, 0));
		assertEquals(0, sound().getOscillator(0).getVolume(), 0);
	}
}
