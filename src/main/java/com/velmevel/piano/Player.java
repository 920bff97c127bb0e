package com.velmevel.piano;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Streams what SoundPlayer renders to an AudioTrack from one thread. playSound starts the thread,
 * which ends by itself once every generator has been idle for a second, so the reverb tail plays
 * out.
 */
public class Player
{
	/**
	 * A saved loop; this app saves none.
	 */
	public static class EditLoop
	{
	}

	public SoundPlayer _sound = null;
	protected AudioTrack _track = null;
	private Thread _thread = null;

	public void init(Piano activity)
	{
		_sound = new SoundPlayer();
	}

	/**
	 * Starts the output unless it is running.
	 */
	public synchronized void playSound()
	{
		if (_thread != null)
		{
		    return;
		}
		if (_track == null)
		{
			int size = AudioTrack.getMinBufferSize(SoundPlayer.SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			_track = new AudioTrack(AudioManager.STREAM_MUSIC, SoundPlayer.SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(size, SoundPlayer.BLOCK_FRAMES * 8), AudioTrack.MODE_STREAM);
		}
		_track.play();
		final AudioTrack track = _track;
		_thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				stream(track);
			}
		}, "Player");
		_thread.start();
	}

	private void stream(AudioTrack track)
	{
		byte[] block = new byte[SoundPlayer.BLOCK_FRAMES * 2];
		long idleFrames = 0;
		while (true)
		{
			// Checked under the lock that playSound takes, so a note started after this check
			// finds no thread and starts a new one.
			synchronized (this)
			{
				if (_thread != Thread.currentThread())
				{
				    return;
				}
				if (idleFrames >= SoundPlayer.SAMPLE_RATE && _sound.isIdle())
				{
					_thread = null;
					return;
				}
			}
			idleFrames = _sound.render(block) ? 0 : idleFrames + SoundPlayer.BLOCK_FRAMES;
			track.write(block, 0, block.length);
		}
	}

	/**
	 * Stops the output once no oscillator is on.
	 */
	public void stopSound()
	{
		if (_sound.anyOscillatorOn())
		{
		    return;
		}
		halt();
		synchronized (this)
		{
			if (_track != null)
			{
			    _track.stop();
			}
		}
	}

	/**
	 * Stops the output and releases the track; a second call does nothing.
	 */
	public void stop()
	{
		halt();
		synchronized (this)
		{
			if (_track != null)
			{
				_track.stop();
				_track.release();
				_track = null;
			}
		}
	}

	// Ends the thread and waits for its last write.
	private void halt()
	{
		Thread thread;
		synchronized (this)
		{
			thread = _thread;
			_thread = null;
		}
		if (thread != null)
		{
			try
			{
				thread.join();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
	}
}
