/*
 * Checks the activity as a whole: the launch layout and default settings, the menu entries,
 * settings that outlive a relaunch, the banner's dependence on a network, the hiding of the system
 * bars, and teardown. Most tests act through the views or straight on the SoundPlayer, then read
 * back fields of the views and the player.
 */
package com.velmevel.piano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

public class PianoTest extends PianoCase
{
	private int requestedBars()
	{
		// Only the status and navigation bars are kept, so 0 means both are asked to be hidden.
		return piano().getWindow().getInsetsController().getRequestedVisibleTypes() & (WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
	}

	@Test
	public void launchLaysOutPanelsWithTheirSettings()
	{
		Piano piano = piano();
		GeneratorView gen2 = piano.generatorView2();
		for (View v : new View[] {piano.generatorView1(), gen2, piano.generatorView3(), piano.octaves(), piano.keys()})
		{
		    assertTrue(v.isShown() && v.getWidth() > 0 && v.getHeight() > 0);
		}
		// The keyboard should be four times as tall as the octave strip, within 4 pixels of
		// rounding.
		assertEquals(piano.octaves().getHeight() * 4, piano.keys().getHeight(), 4);
		assertTrue(piano.generatorView1()._playBtn.isOn());
		assertFalse(gen2._playBtn.isOn());
		assertEquals(1, gen2._waveType);
		// The panel's level of 0.5 shows on the slider as its square root, since the slider's
		// value is squared into the volume.
		assertEquals(Math.sqrt(0.5), gen2._volume.getValue(), 1e-9);
		assertEquals(3, piano.octaves()._octave);
		assertEquals(0, requestedBars());
		// The framework's action bar container is looked up by name in the android package.
		View bar = piano.getWindow().getDecorView().findViewById(piano.getResources().getIdentifier("action_bar_container", "id", "android"));
		int[] barAt = new int[2];
		int[] bannerAt = new int[2];
		bar.getLocationInWindow(barAt);
		piano.admobParentView().getLocationInWindow(bannerAt);
		// The banner's top must sit at or below the bottom of the action bar.
		assertTrue(bar.isShown() && bannerAt[1] >= barAt[1] + bar.getHeight());
	}

	@Test
	public void restoreDefaultsFromTheMenu()
	{
		Piano piano = piano();
		// Every value set here differs from its default, so the restore below has something to
		// undo.
		sound().getOscillator(1).setOn(true);
		sound().getOscillator(1).setType(3);
		sound().setAttack(0.5);
		piano.onOctaveSet(0);
		piano.onReverbSet(0.2);
		shadowOf(piano).clickMenuItem(R.id.menu_restore);
		// The defaults are: oscillator 1 off with wave type 1, attack 0.0025, octave 3 and reverb
		// 0.85.
		assertFalse(sound().getOscillator(1)._bOn || piano.generatorView2()._playBtn.isOn());
		assertEquals(1, piano.generatorView2()._waveType);
		assertEquals(0.0025, sound().getAttack(), 0);
		assertEquals(3, piano.octaves()._octave);
		assertEquals(0.85, sound()._reverb, 1e-6);
	}

	@Test
	public void aboutFromTheMenu()
	{
		shadowOf(piano()).clickMenuItem(R.id.menu_about);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AboutDlg && dialog.isShowing());
		assertEquals(piano().getString(R.string.abouttitle), shadowOf(dialog).getTitle());
	}

	@Test
	public void moreAppsFromTheMenu()
	{
		shadowOf(piano()).clickMenuItem(R.id.menu_more);
		Intent intent = shadowOf(piano()).getNextStartedActivity();
		// The menu entry starts a view intent instead of a screen of the app.
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://more-apps.example/", intent.getDataString());
	}

	@Test
	public void settingsSurviveReopening()
	{
		Piano piano = piano();
		piano.octaves().onOctaveChanged(1);
		// The slider is changed through the view's own callback, so both the view and the player
		// should keep 0.4.
		piano.octaves().onSliderChanged(OctaveView.REVERB_SLIDER, 0.4);
		sound().getOscillator(2).setOn(true);
		sound().getOscillator(2).setToneByIndex(5);
		sound().setSustain(0.2);
		piano = relaunch();
		assertEquals(1, piano.octaves()._octave);
		assertEquals(0.4, piano.octaves()._reverbVal, 1e-6);
		assertEquals(0.4, sound()._reverb, 1e-6);
		assertTrue(piano.generatorView3()._playBtn.isOn());
		// Index 5 reads back as tone 12, because the view shows the tone and not the index.
		assertEquals(12, piano.generatorView3()._tone);
		assertEquals(0.2, piano.generatorView2()._sliderS.getValue(), 1e-6);
	}

	@Test
	public void bannerOnlyWithANetwork()
	{
		LinearLayout parent = piano().admobParentView();
		assertEquals(View.VISIBLE, parent.getVisibility());
		assertTrue(parent.getChildAt(0) instanceof AdView);
		ConnectivityManager cm = (ConnectivityManager) piano().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the banner is skipped; the relaunch below makes the activity
		// check again.
		shadowOf(cm).setActiveNetworkInfo(null);
		parent = relaunch().admobParentView();
		assertEquals(View.GONE, parent.getVisibility());
		assertEquals(0, parent.getChildCount());
	}

	@Test
	public void barsHiddenAgainAfterTheNavigationBarComesBack() throws Exception
	{
		piano().getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
		// The insets say the navigation bar is visible, as when the user swipes it back.
		WindowInsetsCompat insets = new WindowInsetsCompat.Builder().setVisible(WindowInsetsCompat.Type.navigationBars(), true).build();
		ViewCompat.dispatchApplyWindowInsets(piano().mainView(), insets);
		ShadowLooper.idleMainLooper();
		assertTrue(requestedBars() != 0);
		// The test waits about 2.7 s and then runs whatever is due on the main looper; by then the
		// bars must be hidden again.
		Thread.sleep(2700);
		ShadowLooper.idleMainLooper();
		assertEquals(0, requestedBars());
	}

	@Test
	public void teardownStopsSoundAndDetaches() throws Exception
	{
		Piano piano = piano();
		// Holding a key makes the player open its track.
		touch(piano.keys(), MotionEvent.ACTION_DOWN, key(5, false));
		Player player = piano.generatorView1()._player;
		assertTrue(player._track != null);
		destroy();
		// Destroy releases the track, ends all output, and clears each slider listener, the
		// banner, and the insets listener on the main view.
		assertNull(player._track);
		assertEquals(0, heardNow());
		assertNull(piano.generatorView1()._volume._listener);
		assertNull(piano.generatorView2()._sliderA._listener);
		assertNull(piano.octaves()._reverb._listener);
		assertNull(ReflectionHelpers.getField(piano, "_adView"));
		// mListenerInfo is View's internal holder of listeners, read here by reflection.
		Object info = ReflectionHelpers.getField(piano.mainView(), "mListenerInfo");
		assertNull(ReflectionHelpers.getField(info, "mOnApplyWindowInsetsListener"));
	}
}
