package com.velmevel.piano;

import android.content.SharedPreferences;

import java.util.Arrays;

/**
 * Synthesis for the keyboard: 17 key voices (generators) share three oscillator settings and one
 * envelope, and their mix goes through a small reverb. Blocks are rendered on the audio thread
 * while the UI thread starts and stops notes, so both take this object's lock; settings are
 * volatile fields read once a block.
 */
public class SoundPlayer
{
	public static final int SAMPLE_RATE = 44100;
	public static final int BLOCK_FRAMES = 512;
	public static final int GENERATORS = 17;
	public static final int OSCILLATORS = 3;
	/**
	 * Tone shifts in semitones, picked by index; index 3 is no shift.
	 */
	public static final int[] TONES = {-24, -12, -7, 0, 7, 12, 19, 24};
	// Headroom for chords: four keys on one oscillator at full volume reach full scale.
	private static final double MIX_GAIN = 0.25;
	private static final double VIBRATO_HZ = 5;
	// Comb filter lengths in frames, 23 to 40 ms.
	private static final int[] COMB_DELAYS = {1031, 1327, 1523, 1759};

	/**
	 * Frames rendered so far; a note started now starts at this frame.
	 */
	public volatile long _framePos = 0;

	private final GeneratorSettings[] _oscillators = new GeneratorSettings[OSCILLATORS];
	private final Generator[] _generators = new Generator[GENERATORS];
	private volatile double _attack;
	private volatile double _sustain;
	private volatile double _release;
	volatile float _reverb = 0;
	private final float[][] _combs = new float[COMB_DELAYS.length][];
	private final int[] _combPos = new int[COMB_DELAYS.length];
	private final double[] _mix = new double[BLOCK_FRAMES];
	private final double[] _ratios = new double[OSCILLATORS];
	// The vibrato swing in octaves at full depth, for each frame of the block.
	private final double[] _vibrato = new double[BLOCK_FRAMES];

	public SoundPlayer()
	{
		for (int i = 0; i < OSCILLATORS; i++)
		{
			_oscillators[i] = new GeneratorSettings();
		}
		for (int i = 0; i < GENERATORS; i++)
		{
			_generators[i] = new Generator();
		}
		for (int i = 0; i < COMB_DELAYS.length; i++)
		{
			_combs[i] = new float[COMB_DELAYS[i]];
		}
		resetAll();
	}

	public Generator getGenerator(int index)
	{
		return _generators[index];
	}

	public GeneratorSettings getOscillator(int index)
	{
		return _oscillators[index];
	}

	public double getAttack()
	{
		return _attack;
	}

	public void setAttack(double attack)
	{
		_attack = attack;
	}

	public double getSustain()
	{
		return _sustain;
	}

	public void setSustain(double sustain)
	{
		_sustain = sustain;
	}

	public double getRelease()
	{
		return _release;
	}

	public void setRelease(double release)
	{
		_release = release;
	}

	/**
	 * 0 leaves the output dry; above it the tail grows louder and longer.
	 */
	public void setReverb(float reverb)
	{
		_reverb = reverb;
	}

	/**
	 * Oscillator k gets wave type k, only the first is on, and the envelope its start values.
	 */
	public void resetAll()
	{
		for (int i = 0; i < OSCILLATORS; i++)
		{
			_oscillators[i].reset(i);
		}
		_attack = 0.0025;
		_sustain = 0.6;
		_release = 0.09;
	}

	/**
	 * Values the preferences lack keep their defaults.
	 */
	public void loadFromPref(SharedPreferences pref)
	{
		resetAll();
		for (int i = 0; i < OSCILLATORS; i++)
		{
			_oscillators[i].load(pref, "OSC" + i + "_");
		}
		_attack = pref.getFloat("ATTACK", (float) _attack);
		_sustain = pref.getFloat("SUSTAIN", (float) _sustain);
		_release = pref.getFloat("RELEASE", (float) _release);
	}

	public void saveToPrefs(SharedPreferences.Editor edit)
	{
		for (int i = 0; i < OSCILLATORS; i++)
		{
			_oscillators[i].save(edit, "OSC" + i + "_");
		}
		edit.putFloat("ATTACK", (float) _attack);
		edit.putFloat("SUSTAIN", (float) _sustain);
		edit.putFloat("RELEASE", (float) _release);
	}

	public boolean anyOscillatorOn()
	{
		for (GeneratorSettings oscillator : _oscillators)
		{
			if (oscillator._bOn)
			{
			    return true;
			}
		}
		return false;
	}

	public synchronized boolean isIdle()
	{
		for (Generator generator : _generators)
		{
			if (generator._stage != Generator.IDLE)
			{
			    return false;
			}
		}
		return true;
	}

	/**
	 * Renders the next block as 16-bit little-endian mono PCM, one frame per two bytes, and
	 * returns whether any generator was sounding.
	 */
	public synchronized boolean render(byte[] out)
	{
		int frames = Math.min(out.length / 2, BLOCK_FRAMES);
		Arrays.fill(_mix, 0);
		for (int k = 0; k < OSCILLATORS; k++)
		{
			GeneratorSettings oscillator = _oscillators[k];
			_ratios[k] = oscillator._bOn ? Math.pow(2, (oscillator.getTone() * 100 + oscillator._detune) / 1200.0) : 0;
		}
		for (int i = 0; i < frames; i++)
		{
		    _vibrato[i] = Math.sin(2 * Math.PI * VIBRATO_HZ * (_framePos + i) / SAMPLE_RATE) / 12;
		}
		boolean sounding = false;
		for (Generator generator : _generators)
		{
			if (generator._stage != Generator.IDLE)
			{
				sounding = true;
				generator.render(frames);
			}
		}
		double wet = _reverb * 0.5 / COMB_DELAYS.length;
		double feedback = 0.6 + 0.3 * _reverb;
		for (int i = 0; i < frames; i++)
		{
			double dry = _mix[i] * MIX_GAIN;
			double tail = 0;
			for (int c = 0; c < COMB_DELAYS.length; c++)
			{
				float[] line = _combs[c];
				int p = _combPos[c];
				double delayed = line[p];
				line[p] = (float) (dry + delayed * feedback);
				_combPos[c] = (p + 1) % line.length;
				tail += delayed;
			}
			double v = Math.max(-1, Math.min(1, dry + wet * tail));
			int s = (int) Math.round(v * 32767);
			out[2 * i] = (byte) s;
			out[2 * i + 1] = (byte) (s >> 8);
		}
		_framePos += frames;
		return sounding;
	}

	static double wave(int type, double phase)
	{
		switch (type)
		{
		case 1:
			return phase < 0.25 ? 4 * phase : phase < 0.75 ? 2 - 4 * phase : 4 * phase - 4;
		case 2:
			return phase < 0.5 ? 2 * phase : 2 * phase - 2;
		case 3:
			return phase < 0.5 ? 1 : -1;
		default:
			return Math.sin(2 * Math.PI * phase);
		}
	}

	// Level change per frame for a whole-range change over the given time.
	private static double step(double seconds)
	{
		return seconds <= 0 ? 1 : 1 / (seconds * SAMPLE_RATE);
	}

	/**
	 * One key's voice: the three oscillators at the key's frequency, under the shared envelope.
	 */
	public class Generator
	{
		static final int IDLE = 0;
		static final int ATTACK = 1;
		static final int HOLD = 2;
		static final int RELEASE = 3;

		private double _frequency = 440;
		// Oscillator phases in cycles, 0..1.
		private final double[] _phases = new double[OSCILLATORS];
		int _stage = IDLE;
		double _level = 0;
		private long _startFrame = 0;

		/**
		 * Takes the key's base frequency and restarts the phases at each oscillator's faze.
		 */
		public void setFrequencyForced(double frequency)
		{
			synchronized (SoundPlayer.this)
			{
				_frequency = frequency;
				for (int k = 0; k < OSCILLATORS; k++)
				{
					_phases[k] = _oscillators[k]._faze / (2 * Math.PI);
				}
			}
		}

		/**
		 * Takes the base frequency again and keeps the phases, so a sounding note bends smoothly.
		 */
		public void setFrequency(double frequency)
		{
			synchronized (SoundPlayer.this)
			{
				_frequency = frequency;
			}
		}

		/**
		 * On starts the note at that frame with its attack; off releases it.
		 */
		public void setOn(boolean on, long framePos)
		{
			synchronized (SoundPlayer.this)
			{
				if (on)
				{
					_stage = ATTACK;
					_startFrame = framePos;
				}
				else if (_stage != IDLE)
				{
					_stage = RELEASE;
				}
			}
		}

		public void stop()
		{
			setOn(false, _framePos);
		}

		// Adds this voice to the mix for the next frames.
		private void render(int frames)
		{
			double attackStep = step(_attack * 2);
			double releaseStep = step(_release * 3);
			double sustain = _sustain;
			for (int i = 0; i < frames && _stage != IDLE; i++)
			{
				long frame = _framePos + i;
				if (_stage == ATTACK && frame < _startFrame)
				{
				    continue;
				}
				if (_stage == ATTACK)
				{
					_level += attackStep;
					if (_level >= 1)
					{
						_level = 1;
						_stage = HOLD;
					}
				}
				else if (_stage == HOLD)
				{
					if (_level > sustain)
					{
					    _level = Math.max(sustain, _level - releaseStep);
					}
				}
				else
				{
					_level -= releaseStep;
					if (_level <= 0)
					{
						_level = 0;
						_stage = IDLE;
					}
				}
				double sum = 0;
				for (int k = 0; k < OSCILLATORS; k++)
				{
					if (_ratios[k] == 0)
					{
					    continue;
					}
					GeneratorSettings oscillator = _oscillators[k];
					double f = _frequency * _ratios[k];
					if (oscillator._modulation > 0)
					{
					    f *= Math.pow(2, oscillator._modulation * _vibrato[i]);
					}
					sum += oscillator._volume * wave(oscillator._type, _phases[k]);
					_phases[k] += f / SAMPLE_RATE;
					_phases[k] -= Math.floor(_phases[k]);
				}
				_mix[i] += sum * _level;
			}
		}
	}

	/**
	 * One oscillator's settings, shared by every generator.
	 */
	public class GeneratorSettings
	{
		public volatile boolean _bOn = false;
		private volatile int _type = 0;
		private volatile double _volume = 0.5;
		private volatile double _modulation = 0;
		private volatile double _faze = 0;
		private volatile int _toneIndex = 3;
		private volatile int _detune = 0;

		public void setOn(boolean on)
		{
			_bOn = on;
		}

		/**
		 * 0 sine, 1 triangle, 2 saw, 3 square.
		 */
		public int getWaveType()
		{
			return _type;
		}

		public void setType(int type)
		{
			_type = type;
		}

		public double getVolume()
		{
			return _volume;
		}

		public void setVolume(double volume)
		{
			_volume = volume;
		}

		/**
		 * Vibrato depth: at 1 the pitch swings one semitone either way.
		 */
		public double getModulation()
		{
			return _modulation;
		}

		public void setModulation(double modulation)
		{
			_modulation = modulation;
		}

		/**
		 * Start phase in radians.
		 */
		public void setFaze(double faze)
		{
			_faze = faze;
		}

		public int getTone()
		{
			return TONES[_toneIndex];
		}

		public int getToneIndex()
		{
			return _toneIndex;
		}

		public void setToneByIndex(int index)
		{
			_toneIndex = Math.max(0, Math.min(getToneVariations() - 1, index));
		}

		/**
		 * The number of tones.
		 */
		public int getToneVariations()
		{
			return TONES.length;
		}

		/**
		 * In cents, -50..50.
		 */
		public int getDetune()
		{
			return _detune;
		}

		public void setDetune(int detune)
		{
			_detune = Math.max(-50, Math.min(50, detune));
		}

		private void reset(int index)
		{
			_bOn = index == 0;
			_type = index;
			_volume = 0.5;
			_toneIndex = 3;
			_detune = 0;
			_modulation = 0;
			_faze = 0;
		}

		private void load(SharedPreferences pref, String key)
		{
			_bOn = pref.getBoolean(key + "ON", _bOn);
			_type = pref.getInt(key + "TYPE", _type);
			_volume = pref.getFloat(key + "VOLUME", (float) _volume);
			_modulation = pref.getFloat(key + "MODULATION", (float) _modulation);
			_faze = pref.getFloat(key + "FAZE", (float) _faze);
			setToneByIndex(pref.getInt(key + "TONE", _toneIndex));
			setDetune(pref.getInt(key + "DETUNE", _detune));
		}

		private void save(SharedPreferences.Editor edit, String key)
		{
			edit.putBoolean(key + "ON", _bOn);
			edit.putInt(key + "TYPE", _type);
			edit.putFloat(key + "VOLUME", (float) _volume);
			edit.putFloat(key + "MODULATION", (float) _modulation);
			edit.putFloat(key + "FAZE", (float) _faze);
			edit.putInt(key + "TONE", _toneIndex);
			edit.putInt(key + "DETUNE", _detune);
		}
	}
}
