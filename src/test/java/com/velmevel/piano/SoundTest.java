/*
 * Tests the sound engine at two levels. Some tests go through the activity, touching keys and
 * listening to the output. Others build a SoundPlayer of their own, render blocks by hand, and
 * inspect each generator's stage and level without any activity. Generators are picked by semitone
 * from C, so C, C♯, D and E use 0, 1, 2 and 4.
 */
package com.velmevel.piano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class SoundTest extends PianoCase
{
	private boolean held(int generator)
	{
		int stage = sound().getGenerator(generator)._stage;
		// A generator counts as held only while rising or holding, not while it releases.
		return stage == SoundPlayer.Generator.ATTACK || stage == SoundPlayer.Generator.HOLD;
	}

	private static MotionEvent fingers(int action, Point... points)
	{
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[points.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
		for (int i = 0; i < points.length; i++)
		{
			props[i] = new MotionEvent.PointerProperties();
			// Pointer ids match array positions, so a finger keeps its id when the list is resent
			// with new points.
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = points[i].x;
			coords[i].y = points[i].y;
		}
		// Meta and button state are 0, precision is 1, and device, edge flags, source and flags
		// are all 0.
		return MotionEvent.obtain(0, 0, action, points.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static int peak(short[] pcm, int from, int to)
	{
		int peak = 0;
		for (int i = from; i < to; i++)
		{
		    peak = Math.max(peak, Math.abs(pcm[i]));
		}
		return peak;
	}

	@Test
	public void keySoundsItsFrequencyAndReleases() throws Exception
	{
		KeysView keys = piano().keys();
		piano().onReverbSet(0);
		touch(keys, MotionEvent.ACTION_DOWN, key(5, false));
		assertTrue(keys._whiteKeys[5]._isPressed);
		assertEquals(440, frequency(hear(22050)), 3);
		touch(keys, MotionEvent.ACTION_UP, key(5, false));
		assertFalse(keys._whiteKeys[5]._isPressed);
		short[] release = hear(22050);
		// With no reverb the release is heard just after the key lifts and is silent by frame
		// 12000.
		assertTrue(peak(release, 0, 1000) > 0);
		assertEquals(0, peak(release, 12000, 22050));
	}

	@Test
	public void fingersHoldTheirOwnKeysAndSlide()
	{
		KeysView keys = piano().keys();
		Point c = key(0, false), e = key(2, false), d = key(1, false), cSharp = key(0, true);
		keys.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, c));
		// The pointer index in the action's high bits makes finger 1, on E, the one going down.
		keys.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), c, e));
		assertTrue(held(0) && held(4));
		// Finger 0 slides from C to D, so C is let go and D takes over.
		keys.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, d, e));
		assertFalse(held(0));
		assertTrue(held(2) && held(4) && keys._whiteKeys[1]._isPressed);
		// Sliding onto the black key right of C moves from generator 2 to generator 1.
		keys.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, cSharp, e));
		assertFalse(held(2));
		assertTrue(held(1) && keys._whiteKeys[0]._diezKey._isPressed);
		// Only finger 1 lifts; the note held by finger 0 stays.
		keys.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cSharp, e));
		assertFalse(held(4));
		assertTrue(held(1));
		keys.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cSharp, e));
		// A cancel lets go of every held key at once, including the second finger just pressed.
		keys.dispatchTouchEvent(fingers(MotionEvent.ACTION_CANCEL, cSharp, e));
		assertFalse(held(1) || held(4) || keys._whiteKeys[2]._isPressed);
	}

	@Test
	public void octaveButtonRetunesEveryKey() throws Exception
	{
		touch(piano().keys(), MotionEvent.ACTION_DOWN, key(5, false));
		OctaveView octs = piano().octaves();
		Rect b = ReflectionHelpers.getField(octs._octaveSelector, "_bounds");
		int w = Math.min(b.width() / 5, b.height());
		// There are five octave buttons, and w × 9/2 is the middle of the fifth one, index 4. It
		// moves the octave from 3 to 4, doubling 440 to 880.
		tap(octs, new Point(b.left + w * 9 / 2, b.centerY()));
		assertEquals(4, octs._octave);
		assertEquals(880, frequency(hear(22050)), 3);
	}

	@Test
	public void envelopeRisesFallsToSustainAndReleases()
	{
		SoundPlayer sound = new SoundPlayer();
		SoundPlayer.Generator g = sound.getGenerator(0);
		byte[] block = new byte[2 * SoundPlayer.BLOCK_FRAMES];
		// The start is set one block ahead, so the first render leaves the level at 0.
		g.setOn(true, sound._framePos + SoundPlayer.BLOCK_FRAMES);
		sound.render(block);
		assertEquals(0, g._level, 0);
		// attack 0.0025 rises in 220 frames, then the level falls at the release rate
		sound.render(block);
		assertEquals(SoundPlayer.Generator.HOLD, g._stage);
		assertTrue(g._level < 1 && g._level > 0.9);
		// Ten more blocks are enough to settle on the sustain level of 0.6.
		for (int i = 0; i < 10; i++)
		{
		    sound.render(block);
		}
		assertEquals(0.6, g._level, 1e-9);
		// release 0.09 falls the whole range in 0.27 s, so 0.6 in 7144 frames
		g.stop();
		// The release needs more than 13 blocks and no more than 14 to reach silence.
		for (int i = 0; i < 13; i++)
		{
		    sound.render(block);
		}
		assertEquals(SoundPlayer.Generator.RELEASE, g._stage);
		sound.render(block);
		assertEquals(SoundPlayer.Generator.IDLE, g._stage);
		assertTrue(sound.isIdle());
	}

	@Test
	public void toneAndDetuneStayInTheirRanges()
	{
		SoundPlayer.GeneratorSettings osc = new SoundPlayer().getOscillator(0);
		assertEquals(0, osc.getTone());
		// Index 9 clamps to the top index 7, tone 24, and index -1 clamps to the bottom, tone -24.
		osc.setToneByIndex(9);
		assertEquals(7, osc.getToneIndex());
		assertEquals(24, osc.getTone());
		osc.setToneByIndex(-1);
		assertEquals(-24, osc.getTone());
		osc.setDetune(70);
		// Detune is held to ±50.
		assertEquals(50, osc.getDetune());
		osc.setDetune(-70);
		assertEquals(-50, osc.getDetune());
	}

	@Test
	public void reverbZeroLeavesNoTail()
	{
		for (float reverb : new float[] {0, 1})
		{
			SoundPlayer sound = new SoundPlayer();
			sound.setReverb(reverb);
			byte[] block = new byte[2 * SoundPlayer.BLOCK_FRAMES];
			// Generator 9 is forced to 440 Hz, so it sounds apart from any key.
			sound.getGenerator(9).setFrequencyForced(440);
			sound.getGenerator(9).setOn(true, 0);
			sound.render(block);
			sound.getGenerator(9).stop();
			while (!sound.isIdle())
			{
			    sound.render(block);
			}
			// The voice is idle, so this block holds only what reverb leaves behind; it is silent
			// only when reverb is 0.
			sound.render(block);
			int peak = 0;
			for (int i = 0; i < block.length; i += 2)
			{
			    // Samples are decoded little-endian, as in PianoCase.hear.
			    peak = Math.max(peak, Math.abs((short) ((block[i] & 0xff) | (block[i + 1] << 8))));
			}
			assertEquals(reverb == 0, peak == 0);
		}
	}

	@Test
	public void preferencesKeepEverySettingAndFillDefaults()
	{
		SharedPreferences pref = RuntimeEnvironment.getApplication().getSharedPreferences("t", Context.MODE_PRIVATE);
		SoundPlayer sound = new SoundPlayer();
		SoundPlayer.GeneratorSettings osc = sound.getOscillator(2);
		osc.setOn(true);
		osc.setType(3);
		osc.setVolume(0.25);
		osc.setModulation(0.5);
		osc.setToneByIndex(6);
		osc.setDetune(-20);
		sound.getOscillator(0).setOn(false);
		sound.setAttack(0.5);
		sound.setSustain(0.25);
		sound.setRelease(0.75);
		SharedPreferences.Editor edit = pref.edit();
		sound.saveToPrefs(edit);
		// commit writes straight away, so the load below sees the values.
		edit.commit();

		SoundPlayer loaded = new SoundPlayer();
		loaded.loadFromPref(pref);
		osc = loaded.getOscillator(2);
		assertTrue(osc._bOn);
		assertFalse(loaded.getOscillator(0)._bOn);
		assertEquals(3, osc.getWaveType());
		assertEquals(0.25, osc.getVolume(), 0);
		assertEquals(0.5, osc.getModulation(), 0);
		// Index 6 is stored and loads back as tone 19.
		assertEquals(19, osc.getTone());
		assertEquals(-20, osc.getDetune());
		assertEquals(0.5, loaded.getAttack(), 0);
		assertEquals(0.25, loaded.getSustain(), 0);
		assertEquals(0.75, loaded.getRelease(), 0);

		// Loading preferences with no keys replaces the loaded values with defaults: oscillator 0
		// on, wave type 2 for oscillator 2, and sustain 0.6.
		loaded.loadFromPref(RuntimeEnvironment.getApplication().getSharedPreferences("empty", Context.MODE_PRIVATE));
		assertTrue(loaded.getOscillator(0)._bOn);
		assertEquals(2, loaded.getOscillator(2).getWaveType());
		assertEquals(0.6, loaded.getSustain(), 1e-6);
	}
}
