/*
 * Base class for the Robolectric tests. piano() launches the Piano activity on its first call,
 * touch and tap send events to its views, and a ShadowAudioTrack listener copies every byte
 * written to any AudioTrack into _heard. Those writes arrive while the test thread waits, so every
 * access to _heard is synchronized on it. hear and heardNow clear the buffer and then collect
 * fresh output; frequency estimates pitch from 16-bit samples. The listener is added before each
 * test and removed after it, together with the activity.
 */
package com.velmevel.piano;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;

/**
 * Launches Piano as its host does, touches its views and hears what it writes to its AudioTrack.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-420dpi")
public abstract class PianoCase
{
	/**
	 * This stays null until piano() is first called, and relaunch sets it back to null.
	 */
	private ActivityController<Piano> _controller = null;
	private final ByteArrayOutputStream _heard = new ByteArrayOutputStream();
	private final ShadowAudioTrack.OnAudioDataWrittenListener _listener = (track, data, format) -> {
		synchronized (_heard)
		{
			_heard.write(data, 0, data.length);
		}
	};

	@Before
	public void listen()
	{
		ShadowAudioTrack.addAudioDataListener(_listener);
	}

	@After
	public void close()
	{
		// Activities that a test has already destroyed itself are skipped.
		if (_controller != null && !_controller.get().isDestroyed())
		{
		    destroy();
		}
		ShadowAudioTrack.removeAudioDataListener(_listener);
	}

	protected Piano piano()
	{
		if (_controller == null)
		{
		    // setup() takes the activity through create, start and resume and makes it visible, so
		    // its views are laid out.
		    _controller = Robolectric.buildActivity(Piano.class).setup();
		}
		return _controller.get();
	}

	protected void destroy()
	{
		_controller.pause().stop().destroy();
	}

	protected Piano relaunch()
	{
		// The old activity goes through pause, stop and destroy before a new one is built, as a
		// reopen would.
		destroy();
		_controller = null;
		return piano();
	}

	protected SoundPlayer sound()
	{
		// The tests treat this one player as the one behind every panel: they reach oscillator 2
		// through it too.
		return piano().generatorView1()._soundPlayer;
	}

	protected static void touch(View view, int action, Point p)
	{
		// Down time, event time and meta state are 0. The event comes from the pool, so it is
		// recycled after dispatch.
		MotionEvent event = MotionEvent.obtain(0, 0, action, p.x, p.y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	protected static void tap(View view, Point p)
	{
		touch(view, MotionEvent.ACTION_DOWN, p);
		touch(view, MotionEvent.ACTION_UP, p);
	}

	protected static Point center(Rect r)
	{
		return new Point(r.centerX(), r.centerY());
	}

	/** The point of a slider's pointer that stands for the value. */
	protected static Point at(Slider slider, double value)
	{
		Rect p = slider._pointer;
		if (slider instanceof VSlider)
		{
		    // On a vertical slider 0 is at the bottom and 1 at the top. On a horizontal slider 0
		    // is at the left, so a pointer spanning x 100 to 300 puts 0.5 at 200.
		    return new Point(p.centerX(), (int) Math.round(p.bottom - value * p.height()));
		}
		return new Point((int) Math.round(p.left + value * p.width()), p.centerY());
	}

	/** White key i, or with black the black key right of it. */
	protected Point key(int i, boolean black)
	{
		KeysView keys = piano().keys();
		// A white key is hit at its middle. A black key is hit at the right edge of white key i,
		// where the black key sits. With keys 60 wide and gaps of 2, white key 5 is at x 340.
		int x = i * (keys._keyWidth + keys._spaceWidth) + keys._keyWidth / (black ? 1 : 2);
		return new Point(x, keys.getHeight() * (black ? 1 : 3) / 4);
	}

	/** The next frames the app writes, after two blocks that may predate the last change. */
	protected short[] hear(int frames) throws InterruptedException
	{
		// Samples are 16-bit mono, two bytes a frame, and the first two blocks are skipped.
		int skip = 2 * SoundPlayer.BLOCK_FRAMES;
		synchronized (_heard)
		{
		    _heard.reset();
		}
		// The loop polls for about 10 s at most and then returns an empty array, which frequency
		// reads as 0.
		for (int i = 0; i < 2000; i++)
		{
			synchronized (_heard)
			{
				if (_heard.size() >= 2 * (skip + frames))
				{
					byte[] b = _heard.toByteArray();
					short[] pcm = new short[frames];
					for (int f = 0; f < frames; f++)
					{
					    // Samples are little-endian: the low byte is masked to unsigned, and the
					    // high byte keeps its sign.
					    pcm[f] = (short) ((b[2 * (skip + f)] & 0xff) | (b[2 * (skip + f) + 1] << 8));
					}
					return pcm;
				}
			}
			Thread.sleep(5);
		}
		return new short[0];
	}

	/** Bytes written in the last moment; 0 once the output has stopped. */
	protected int heardNow() throws InterruptedException
	{
		synchronized (_heard)
		{
		    _heard.reset();
		}
		// Whatever arrives within 100 ms counts as still sounding.
		Thread.sleep(100);
		synchronized (_heard)
		{
		    return _heard.size();
		}
	}

	/** Frequency from the upward zero crossings. */
	protected static double frequency(short[] pcm)
	{
		int crossings = 0;
		for (int i = 1; i < pcm.length; i++)
		{
			if (pcm[i - 1] < 0 && pcm[i] >= 0)
			{
			    crossings++;
			}
		}
		// Upward crossings per frame times the sample rate gives Hz: 220 crossings over half a
		// second of frames gives 440 Hz.
		return pcm.length == 0 ? 0 : crossings * (double) SoundPlayer.SAMPLE_RATE / pcm.length;
	}
}
