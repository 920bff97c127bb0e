/*
 * Main activity of the piano screen: builds the layout, the ad banner and full-screen mode, then
 * creates the Player and hands it to the three generator views and the keys view. Stored octave,
 * reverb and sound settings are read in onCreate and written back on every onPause. Octave and
 * reverb changes arrive from OctaveView through onOctaveSet and onReverbSet and go on to the keys
 * view and the player's sound. System bars stay hidden; when navigation bars reappear while the
 * piano is visible, a timer hides them again after 2.5 seconds on the UI thread.
 */
package com.velmevel.piano;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class Piano extends Activity implements View.OnClickListener,OnApplyWindowInsetsListener
{
	private static final String AD_UNIT_STANDARD_BANNER  =  "ca-app-pub-0000000000000000/0000000000" ;
	/**
	 * Preference keys; renaming any of them loses the value already stored on existing installs.
	 */
	private static final String BPM_KEY = "BPM";
	private static final String BEAT_NAME = "NAMEBEAT";
	private static final String OCTAVE = "OCTAVE";
	private static final String REVERB = "REVERB";
	private static final String RATECOUNT_KEY = "countR";
	private static final String RATED_KEY = "rated";
	private static final int ACTION_DELETE_BAR = 1;
	private static final int ACTION_DELETE_BEAT = 2;
	private static final int ACTION_DIRTY_BEAT= 3;
	private Menu      _menu = null;
	/**
	 * If no value is stored, loadPrefs replaces this with 130.
	 */
	private float       _bpm = 120;
	private String      _beatName ="";
	/**
	 * These defaults match the ones used by loadPrefs and resetSettings.
	 */
	private int    _octave = 3;
	private float    _reverb = 0.85f;
	private boolean       _canSaveBeatName = true;
	private AdView _adView = null;
	private boolean _adLoaded = false;
	private DataManager _dataManager = new DataManager();
	private Player _player = null;
	private int _rateCounter = 0;
	private boolean _rated = false;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    DeviceManager.checkDevice();
		_canSaveBeatName = false;
		setContentView(R.layout.main_view);
		screenON();
		createAd();
		try
		{
		    // Registering the insets listener lets navigation-bar reappearance trigger the re-hide
		    // timer.
		    ViewCompat.setOnApplyWindowInsetsListener(mainView(), this);
		}
		catch (Throwable e)
		{
		}
		hideSystemUI();
		isTablet();
		initDataManager();
		// The player must exist before loadPrefs, which loads sound settings into _player._sound.
		_player = new Player();
		_player.init(this);
		loadPrefs();
		// The three generators share one player and are told apart by index 0, 1 and 2.
		generatorView1().init(this,_player,0);
		GeneratorView gen2 = generatorView2();
		gen2.init(this,_player,1);
		gen2.setBackColor(0xff3b3b43);
		generatorView3().init(this,_player,2);
		octaves().init(this);
		keys().setPlayer(_player);
		_canSaveBeatName = true;
		OctaveView octs = octaves();
		// Updates the octave view's controls, then applies the same values to the keys and the
		// sound through the handlers that OctaveView's listeners call.
		octs.setOctave(_octave);
		onOctaveSet(_octave);
		octs.setReverbValue(_reverb);
		this.onReverbSet(_reverb);
		try
		{
		    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		}
		catch (Throwable e)
		{
		}
	}

	/**
	 * Null and empty names both give null, so callers test one case.
	 */
	public  String getBeatName()
	{
		if (_beatName == null)
		{
		    return null;
		}

		if (_beatName.length() <= 0)
		{
		    return null;
		}

		return _beatName;
	}

	protected void initDataManager()
	{
		_dataManager.reload(this);
	}

	public Player.EditLoop getBeat(int index)
	{
		return _dataManager.getBeat(index);
	}

	private void screenON()
	{
		try
		{
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		catch (Throwable e)
		{
		}
	}

	private void screenOff()
	{
		try
		{
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		catch (Throwable e)
		{
		}
	}

	@Override
    protected void onStart()
	{
		super.onStart();
	}

	@Override
    protected void onResume()
	{
		super.onResume();
		try
		{
			// Keeps the screen on while the activity is in the foreground; onPause clears the
			// flag.
			screenON();
			if (_adView != null)
			{
			    _adView.resume();
			}
		}
		catch (Throwable e)
		{
		}

	}

	@Override
    protected void onPause()
	{
		try
		{
			// onPause is where settings are written; onDestroy does not save.
			savePrefs();
		}
		catch (Throwable e)
		{
		}
		try
		{
			if (_adView != null)
			{
			    _adView.pause();
			}

			screenOff();
		}
		catch (Throwable e)
		{
		}

		super.onPause();
	}

	public boolean isTablet()
	{
		boolean ret = false;
		try
		{
			DisplayMetrics dm = this.getResources().getDisplayMetrics();
			// Diagonal in inches from pixels over dpi, e.g. 1080x1920 at 440 dpi gives about
			// sqrt(6.03 + 19.04) = 5.0, so not a tablet.
			double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
			double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
			double screenInches = Math.sqrt(x + y);
			if (screenInches >= 6.0)
			{
			    ret = true;
			}
		}
		catch (Throwable e)
		{
		}

		return ret;
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.main, menu);
	    _menu = menu;		
	    return true;
	}

	@Override
	protected void onDestroy()
	{
		try
		{
			ViewCompat.setOnApplyWindowInsetsListener(mainView(), null);
			// The timer is stopped first so a pending hide does not run during teardown; each
			// generator is stopped before it is cleared.
			stopSystemUITimer();
			screenOff();
			generatorView1().stop();
			generatorView1().clear();
			GeneratorView gen2 = generatorView2();
			gen2.stop();
			gen2.clear();
			generatorView3().stop();
			generatorView3().clear();
			octaves().clear();
			keys().release();
			if (_adView != null)
			{
				_adView.destroy();
				_adView = null;
			}
		}
		catch (Throwable e)
		{
		}
		// Destroys the banner if the block above threw before reaching it; otherwise _adView is
		// already null and nothing happens.
		try
		{
			if (_adView != null)
			{
			    _adView.destroy();
			}
		}
		catch (Throwable e)
		{
		}

		super.onDestroy();
	}

	/**
	 * Each lookup searches the view tree again; nothing is cached.
	 */
	public GeneratorView generatorView1()
	{
		return findViewById(R.id.generator1);
	}

	public GeneratorViewEnv generatorView2()
	{
		return findViewById(R.id.generator2);
	}

	public GeneratorView generatorView3()
	{
		return findViewById(R.id.generator3);
	}

	public View mainView()
	{
		return findViewById(R.id.mainview);
	}

	public OctaveView octaves()
	{
		return findViewById(R.id.octave);
	}

	public KeysView keys()
	{
		return findViewById(R.id.keys);
	}

	public ExitView exitView()
	{
		return findViewById(R.id.exitview);
	}

	public View piano()
	{
		return findViewById(R.id.piano);
	}

	@Override
	public void onClick(View view)
	{
	}

	private void gotoVelmeVel()
	{
		try
		{
			Uri uri = Uri.parse("http://vendor-home.example/");
			startActivity(new Intent("android.intent.action.VIEW", uri));
		}
		catch (Throwable e)
		{
		}
	}

	private void gotoMoreApps()
	{
		try
		{
			Uri uri = Uri.parse("http://more-apps.example/");
			startActivity(new Intent("android.intent.action.VIEW", uri));
		}
		catch (Throwable e)
		{
		}
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
	    int id = item.getItemId();

	    if (id == R.id.menu_restore)
		{
			resetSettings();
			return true;
		}
	    else if (id == R.id.menu_about)
	    {
	    	showAbout();
	    	return true;
		}
	    else if (id == R.id.menu_more)
	    {
	    	gotoMoreApps();		
			return true;
	    }
	    // Unknown items are also reported as handled.
	    return true;
	}
	private void showAbout()
	{
		try
		{
			AboutDlg ab = new AboutDlg(this);
			ab.setTitle(R.string.abouttitle);
			ab.show();
		}
		catch (Throwable e)
		{
		}
	}
	/**
	 * Restores octave 3 and reverb 0.85, resets sound and generator controls, pushes the values to
	 * the octave view and handlers, then repaints; nothing is saved until the next onPause.
	 */
	protected void resetSettings()
	{
		try
		{
			_octave = 3;
			_reverb = 0.85f;
			_player._sound.resetAll();
			generatorView1().reinitControlls();
			generatorView2().reinitControlls();
			generatorView3().reinitControlls();
			OctaveView octs = octaves();
			octs.setOctave(_octave);
			octs.setReverbValue(_reverb);
			onOctaveSet(_octave);
			this.onReverbSet(_reverb);
			generatorView1().postInvalidate();
			generatorView2().postInvalidate();
			generatorView3().postInvalidate();
			octaves().postInvalidate();
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
	}
	private void loadPrefs()
	{
		try
		{
			// getPreferences is private to this activity.
			SharedPreferences pref = this.getPreferences(MODE_PRIVATE); 
			_bpm = pref.getFloat(BPM_KEY, 130);
			_beatName = pref.getString(BEAT_NAME, "");
			_octave = pref.getInt(OCTAVE, 3);
			_reverb = pref.getFloat(REVERB, 0.85f);
			// All reads share one try: if loading sound settings throws, the rate counter and
			// rated flag keep their defaults.
			_player._sound.loadFromPref(pref);
			_rateCounter = pref.getInt(RATECOUNT_KEY, 0);
			_rated = pref.getBoolean(RATED_KEY, false);
		}
		catch (Throwable e)
		{
		}
	}
	private void savePrefs()
	{
		try
		{
			SharedPreferences pref = this.getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor edit = pref.edit();
			edit.putFloat(BPM_KEY, _bpm);
			edit.putString(BEAT_NAME, _beatName);
			edit.putInt(OCTAVE, _octave);
			edit.putFloat(REVERB, _reverb);
			edit.putInt(RATECOUNT_KEY, _rateCounter);
			edit.putBoolean(RATED_KEY,_rated);
			// Separate try so a failure saving sound settings still commits the other values.
			try
			{
				_player._sound.saveToPrefs(edit);
			}
			catch (Throwable e)
			{
			}
			// commit writes synchronously before onPause continues.
			edit.commit();

		}
		catch (Throwable e)
		{
		}
	}
	protected  void updateMenu()
	{
		try
		{
			// Before onCreateOptionsMenu runs _menu is null; any resulting failure is swallowed.
			onPrepareOptionsMenu(_menu);
		}
		catch (Throwable e)
		{
			
		}
	}

	public LinearLayout  admobParentView()
	{
		return findViewById(R.id.banner_adview);
	}
	protected  void createAd()
	{
		try
		{
			// createAd is called from onCreate on the UI thread, where runOnUiThread runs the task
			// at once.
			runOnUiThread(new Runnable()
			{
				@Override
                public void run()
				{
					try
					{
						createAdPrv();
					}
					catch(Throwable e)
					{
						
					}
				}
			});
		}
		catch(Throwable e)
		{
		}
	}
	
	/**
	 * Matches the locale's country, upper-cased, against the listed codes, e.g. "de" becomes "DE"
	 * and returns true; an empty country matches nothing and returns false.
	 */
	public boolean isUserEU(Context context)
	{
		try
		{
			String[] EU_COUNTRY_CODES = new String[] {
					"AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE",
					"GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", 
					"RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB"
					};
			Locale locale = context.getResources().getConfiguration().locale;
			if(locale  == null)
			{
				return  false;
			}
			String country = locale.getCountry();
			if(country == null)
			{
				return  false;
			}
			country = country.toUpperCase();
			for(int i = 0; i <  EU_COUNTRY_CODES.length; i++)
			{
				if(country.compareTo(EU_COUNTRY_CODES[i]) == 0)
				{
					return true;
				}
			}
			
		}
		catch(Throwable e)
		{
			
		}
		return false;
	}
    private AdSize getAdSize() 
    {
        // Determine the screen width to use for the ad width.
        DisplayMetrics outMetrics = getResources().getDisplayMetrics();

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        // Converts pixels to density-independent width, e.g. 1080 px at density 2.75 gives 392.
        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }
    /**
     * Every callback is empty, so ad events do not change app state.
     */
    protected static class MyAdListener extends AdListener 
	{
		@Override
        public void onAdClicked()
		{
		}
		@Override
        public void onAdFailedToLoad(LoadAdError loadAdError)
		{
		}
	    @Override
	    public void onAdImpression() 
	    {
	    }
		@Override
        public void onAdLoaded()
		{
		}
		@Override
        public void onAdOpened()
		{
		}
		@Override
        public void onAdClosed()
		{
		}
	}
	protected  void createAdPrv()
	{
		try
		{
			// Guards against adding a second banner; createAd is only called from onCreate, so
			// with no network at launch no banner is shown for this instance.
			if (_adLoaded)
			{
			    return;
			}

			if (!hasConnection())
			{
			    return;
			}
			
			// Also skips ads when DeviceManager.Marshall is set.
			if (DeviceManager.Marshall)
			{
				return;
			}
			// The completion callback is empty, so the banner request proceeds without waiting for
			// initialization.
			MobileAds.initialize(this, new OnInitializationCompleteListener() 
			{
			    @Override
			    public void onInitializationComplete(InitializationStatus initializationStatus) 
			    {
			    }
			});				
			_adView = new AdView(this);
			_adView.setAdUnitId(AD_UNIT_STANDARD_BANNER);
			_adView.setAdSize(getAdSize());
			_adView.setAdListener(new MyAdListener());
			LinearLayout layout = admobParentView();
			// The banner is added to its container before the container is made visible.
			layout.addView(_adView);
			layout.setVisibility(View.VISIBLE);
			AdRequest adRequest = new AdRequest.Builder().build();
			_adView.loadAd(adRequest);
			// Set only after the load request is issued; an exception before this leaves it false.
			_adLoaded = true;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * True whenever there is an active network, whether or not it reaches the internet; no active
	 * network gives false.
	 */
	protected boolean  hasConnection()
	{
		boolean ret = false;
		try
		{
			ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = manager.getActiveNetworkInfo();
			if (info != null)
			{
			    ret = true;
			}
		}
		catch (Throwable e)
		{
		}
		return ret;
	}
	public DataManager getDataManager()
	{

		return _dataManager;
	}
	public void msg(String text)
	{
		try
		{
			Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
			toast.show();
		}
		catch (Throwable e)
		{
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		try
		{
			if (event == null)
			{
			    return super.dispatchKeyEvent(event);
			}

			return super.dispatchKeyEvent(event);
		}
		catch (Throwable e)
		{
			return super.dispatchKeyEvent(event);
		}
	}

	public void onToneChanged()
	{
		keys().onToneSet();
	}
	
	public void onClosed()
	{
	}

	public void onOpened()
	{
	}
	/**
	 * Runs on the Timer's thread, so it routes the hide through hideSystemUIonUI onto the UI
	 * thread.
	 */
	class TimeDelayHideUI extends TimerTask
	{

		@Override
		public void run()
		{
			try
			{
				hideSystemUIonUI();
			}
			catch(Throwable e)
			{
				
			}
		}

	}
	@Override 
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		try
		{
			// While the exit view is showing, regaining focus leaves the system bars as they are.
			if (this.exitView().getVisibility() == View.VISIBLE)
			{
			    return; 
			}
		}
		catch (Throwable e)
		{
			
		}
		if (hasFocus)
		{
			hideSystemUI();
		}
	}
	Timer _timer = null;
    private void startSystemUITimer()
    {
    	try
    	{
    		// Cancelling first keeps at most one pending hide; the daemon thread does not keep the
    		// process alive, and the hide runs after 2500 ms.
    		stopSystemUITimer();
        	_timer = new Timer(true);
        	_timer.schedule(new TimeDelayHideUI(),2500);
    	}
    	catch(Throwable e)
    	{
    		
    	}

    }
    private void stopSystemUITimer()
    {
    	if(_timer != null)
    	{
	    	try
	    	{
		    	_timer.cancel();
	    		// purge drops the cancelled tasks from the timer's queue.
	    		_timer.purge();
	    		_timer = null;
	    	}
	    	catch(Throwable e)
	    	{
	    		
	    	}
    	}
    }

	public void onOctaveSet(int octave)
	{
		try
		{
			// Stored before the keys update, so the value is kept even if that call throws.
			_octave = octave;
			keys().setOctave(octave);
		}
		catch (Throwable e)
		{			
		}
	}

	public void onReverbSet(double reverb)
	{
		try
		{
			// Before the player exists the call is dropped and _reverb keeps its previous value.
			if (_player != null)
				if(_player._sound != null)
				{
					_reverb = (float)reverb;
					_player._sound.setReverb(_reverb);
				}
		}
		catch (Throwable e)
		{
		}
	}
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode, event);
	}
    protected void hideSystemUIonUI()
    {
    	try
    	{
	  		runOnUiThread(new Runnable() 
	    	{    
	    	         @Override    
	    	         public void run()
	    	         {    
			     		 hideSystemUI();
	    	         }
	    	});
    	}
    	catch(Throwable e)
    	{
    		
    	}

    }
    private void hideSystemUI()
    {
    	try
    	{
    		Window window = this.getWindow();
    		// Content draws behind the system bars, which are hidden and can be shown for a moment
    		// by swiping.
    		WindowCompat.setDecorFitsSystemWindows(window, false);
    		WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window,window.getDecorView());
    		if(controller != null)
    		{
				controller.hide(WindowInsetsCompat.Type.systemBars());
            	controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    		}
            ViewCompat.requestApplyInsets(mainView());
    	}
    	catch(Throwable e)
    	{
    		e.printStackTrace();
    	}
    }
    private void showSystemUI()
    {
    	try
    	{
    		Window window = this.getWindow();
    		WindowCompat.setDecorFitsSystemWindows(window, false);
    		WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window,window.getDecorView());
    		if(controller != null)
    		{
				controller.show(WindowInsetsCompat.Type.systemBars());
            	// The content goes back to fitting inside the system bars now that they are shown.
            	WindowCompat.setDecorFitsSystemWindows(window, true);
            	// bars come back on any touch
            	controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_TOUCH);
    		}
            ViewCompat.requestApplyInsets(mainView());
    	}
    	catch(Throwable e)
    	{
    		e.printStackTrace();
    	}
    }

	@Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets)
	{
		try
		{
			boolean navigation = insets.isVisible(WindowInsetsCompat.Type.navigationBars());
			// Navigation bars showing while the piano is visible means the user swiped them in, so
			// a re-hide is scheduled.
			if(navigation)
			{
				View piano = piano();
				if(piano.getVisibility() == View.VISIBLE)
				{
					startSystemUITimer();
				}
			}
			System.gc();
		}
		catch(Throwable e)
		{
			
		}
		// Returning CONSUMED stops the insets from being passed on to child views.
		return WindowInsetsCompat.CONSUMED;
	}
}
