/*
 * Hosts the editor for one oscillator of a SoundPlayer. It draws a tone display, a tone/detune
 * selector, a wave-type selector, volume and modulation sliders and an on/off button, and acts as
 * listener for all of them. init must run before the controls do anything: it binds the Piano
 * activity, the Player and the oscillator index, registers listeners, lays out the controls and
 * loads their values from the oscillator. Control callbacks write back to that oscillator, and
 * then a redraw is posted.
 */
package com.velmevel.piano;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velmevel.piano.SoundPlayer.GeneratorSettings;

import java.lang.ref.WeakReference;

public class GeneratorView extends View implements PushBtn.ButtonListener, DoubleSelector.DoubleSelectorListener, WaveTypeSelector.WaveTypeListener, Slider.SliderListener {

	
	final public static double MAX_F = 20000;
	final public static double MIN_F = 20;
	/**
	 * Id given to the play PushBtn and matched in onClick to tell which button was pressed.
	 */
	final protected static int PLAY__BTN	=	5;
	/**
	 * Slider ids passed to each Slider and matched in onSliderChanged to route a value to the
	 * right oscillator setting.
	 */
	final public static int FAZE_SLIDER	=	1;
	final public static int VOLUME_SLIDER=	0;
	final public static int MODULATION_SLIDER=	2;
	
	protected PushBtn				 	_playBtn				= new PushBtn(PLAY__BTN);

	
	protected SelectorDisplay		 	_sdisplay				= new SelectorDisplay();
	protected DoubleSelector		 	_selector				= new DoubleSelector();
	protected WaveTypeSelector		 	_typeSelector			= new WaveTypeSelector();
	protected Slider				 	_volume					= new Slider(VOLUME_SLIDER);
	protected Slider					_modulator				= new Slider(MODULATION_SLIDER);
	/**
	 * Held weakly, so activity() returns null once the Piano activity is collected and callers
	 * must allow for that.
	 */
	protected WeakReference<Piano> 		_activity				= null;
	protected Rect 						_drawRect				= new Rect();
	protected Rect 						_controlRect			= new Rect();
	protected Paint 					_paint		 			= new Paint (Paint.ANTI_ALIAS_FLAG);
	protected TextPaint 				_tpaint		 			= new TextPaint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Scratch rectangle reused both for control bounds during layout and for text measurement
	 * during drawing.
	 */
	protected Rect 						_tmpRect				= new Rect();
	
	protected Player					_player					= null;
	protected boolean					_isPlaying				= false;
	/**
	 * Selects which oscillator of _soundPlayer this view reads and edits through oscillator().
	 */
	protected int						_oscillatorIndex		= 0;
	protected SoundPlayer				_soundPlayer			= null;
	protected int						_colorBack				= 0xFF252B3B;
	/**
	 * Cached copies of the oscillator's tone, tone index and detune, so drawing needs no call into
	 * the oscillator.
	 */
	protected int						_tone					= 0;
	protected int 						_toneIndex				= 3;
	protected int						_detune					= 0;
	protected int						_waveType				= 0;
	//**************************************************************************************************
	public GeneratorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Every constructor forces software rendering for this view.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}
	//**************************************************************************************************
	public GeneratorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}
	//**************************************************************************************************
	public GeneratorView(Context c) {
		super(c);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}
	//**************************************************************************************************
	
	public void	setBackColor(int color) {
		_colorBack = color;
	}
	//**************************************************************************************************
	public GeneratorSettings oscillator () {
		// Returns null until init has supplied the sound player, so every caller checks for null.
		if (_soundPlayer==null)
			return null;
		return _soundPlayer.getOscillator(_oscillatorIndex);
	}
	
	/**
	 * Detaches this view from every control, so later control events no longer reach it.
	 */
	public void clear() {
		try {
			_typeSelector.setListener(null);
			_selector.setListener	(null);
			_playBtn.setListener	(null);
			_volume.setListener		(null);
			_modulator.setListener	(null);
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	//**************************************************************************************************
	public void init(Piano activity, Player player, int index) {
		
		// Listeners are registered before layout and value loading, so controls can report back as
		// soon as they have values.
		_activity = new WeakReference<Piano>(activity);
		_oscillatorIndex = index;
		_player = player;
		_typeSelector.setListener(this);
		_volume.setListener(this);
		_modulator.setListener(this);
		_selector.setListener(this);
		_soundPlayer = _player._sound;
		
		_playBtn.setText("On/off");
		_playBtn.setListener(this);
		
		//****
		setHapticFeedbackEnabled(true);
		// Bounds are set here as well as in onSizeChanged, so the controls have positions even if
		// no size change follows init.
		setControlsBounds();
		try {
			GeneratorSettings oscillator = oscillator();
			if (oscillator!=null) {

				//volume
				double d = oscillator.getVolume();
				// Volume is stored squared and shown as its square root, so a stored 0.25 puts the
				// slider at 0.5; onSliderChanged squares it back.
				_volume.setValue(Math.sqrt(d));
				
				d = oscillator.getModulation();
				_modulator.setValue(d);
				
				_toneIndex = oscillator.getToneIndex ();
				_tone = oscillator.getTone();
				
				_detune = oscillator.getDetune();
				
				//on
				if (oscillator._bOn) {
					_playBtn.switchOn();
				}
				else 
					_playBtn.switchOff();
				//wave 
				_waveType = oscillator.getWaveType();
				_typeSelector.setWaveType(_waveType);
			}
		}
		catch (Throwable e) {
			
		}
	}
	//**************************************************************************************************
	public void reinitControlls() {
		
		try {
			GeneratorSettings oscillator = oscillator();
			if (oscillator!=null) {

				//volume
				double d = oscillator.getVolume();
				_volume.setValue(Math.sqrt(d));
				
				d = oscillator.getModulation();
				_modulator.setValue(d);
				
				_toneIndex = oscillator.getToneIndex ();
				_tone = oscillator.getTone();
				
				_detune = oscillator.getDetune();
				
				//on
				if (oscillator._bOn) {
					_playBtn.switchOn();
				}
				else 
					_playBtn.switchOff();
				//wave 
				_waveType = oscillator.getWaveType();
				_typeSelector.setWaveType(_waveType);
			}
		}
		catch (Throwable e) {
			
		}
	}
	public Piano activity() {
		return _activity==null?null:_activity.get();
	}
	
	//******************************************************************************************
	@Override
	protected void onDraw(Canvas canvas) {
		
		// The drawing rectangle is refreshed on each frame, so the background always fills the
		// current size.
		getDrawingRect(_drawRect);
		drawBackground (canvas);
		drawFace(canvas);
		
	}
	//********************************************************************************************
	protected void drawBackground(Canvas canvas) {
		
		_paint.setColor(_colorBack);
		_paint.setStyle(Paint.Style.FILL_AND_STROKE);
		canvas.drawRect(_drawRect, _paint);
	}
	//**************************************************************************************
	protected void drawFace (Canvas canvas) {
		
		// Draws every control first and then the two slider labels above them.
		_sdisplay.draw	(canvas, _tone, _detune);
		_selector.draw	(canvas);
		_playBtn.draw	(canvas);
		_typeSelector.draw(canvas);
		_volume.draw	(canvas);
		_modulator.draw	(canvas);
		
		_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
		_tpaint.setColor(0xFF949086);
		// Label text size is two fifths of the modulation slider's height, so labels scale with
		// the layout.
		float f = _modulator.getHeight() * 2 / 5;
		_tpaint.setTextSize(f);
		// The label is centred across the slider width, just above its pointer.
		int x = _volume.getLeft();
		int y = _volume.getPointerTop();
		int p = (int) f / 2;
		_tpaint.getTextBounds("level", 0, 5, _tmpRect);
		
		canvas.drawText("level", x + (_modulator.getWidth() - _tmpRect.width()) /2, y - p, _tpaint);
		// The modulation label turns from grey to a highlight colour once modulation rises above
		// 0.0001, which shows that modulation is active.
		if (_modulator.getValue() < 0.0001) {
			
			_tpaint.setColor(0xFF949086);
		}
		else
			_tpaint.setColor(0xFFFA65F1);
		_tpaint.setTextSize(f);
		x = _modulator.getLeft();
		y = _modulator.getPointerTop() - p;
		_tpaint.getTextBounds("modulation", 0, 10, _tmpRect);
		
		canvas.drawText("modulation", x + (_modulator.getWidth() - _tmpRect.width()) /2, y, _tpaint);
	}
	//**************************************************************************************
	public void start(Activity activity) {
		
		// Only asks the runtime for a garbage collection.
		System.gc();
	}
	//**************************************************************************************
	public void stop() {
		try {
			if (_player!=null) {
				_player.stop();
			}
			// Resets the play button's state field directly, without calling switchOff.
			_playBtn._state = 0;
		}
		catch (Throwable e) {
			
		}
	}
	//Event handler*******************************************************************************
	public boolean onTouchEvent(MotionEvent event) {
		
		// Controls are offered the event in a fixed order, and the first one that claims it ends
		// dispatch; the view always reports the event as handled.
		try {

			if (_typeSelector.handleTouchEvent(event))
				return true;
		
			if (_selector.handleTouchEvent(event)) 
				return true;
		
			if (_playBtn.handleTouchEvent(event)) 
				return true;
		
			if (_volume.handleTouchEvent(event))
				return true;
			
			// The last control's result is not checked, because true is returned whatever it says.
			_modulator.handleTouchEvent(event);
		}
		catch (Throwable e) {
			
		}
		return true;
	}
	//*********************************************************************************************
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		
		super.onSizeChanged(w, h, oldw, oldh);
		setControlsBounds();
		
	}
	//***********************************************************************************************
	protected boolean setControlsBounds () {
		
		try {
			
			// Lays out a square area of side 17/20 of the shorter dimension on the right, with the
			// other controls in the column to its left. For a 1000x600 view the square is 510
			// wide, the display is 150 tall and the selector runs from y 150 to 510. In the
			// column, the wave selector is 150 tall, volume runs from 150 to 350, modulation from
			// 360 to 444 and the button from 444 to 587.
			getDrawingRect(_drawRect);
			int width	= _drawRect.width();
			int height	= _drawRect.height();
			
			boolean bLand = false;
			if (width > height) {
				bLand		= true;
				width		= height;
			}
			int hoffset	= width/4;
			width		= width * 17/20;
			
			int vspace	= height/45;
			
			int left	= _drawRect.right - width;
			int top		= _drawRect.top;
			
			_tmpRect.set(left, top, left + width, top + hoffset);
			_sdisplay.setBounds(_tmpRect);
			_tmpRect.set(left, top + hoffset, left + width, top + width);
			_selector.setBounds(_tmpRect);
			
			//wave type selector
			hoffset	= height/2;
			left	= _drawRect.left;
			top		= _drawRect.top;
			_tmpRect.set(left, top, _drawRect.right - width, top + hoffset/2);
			
			
			_typeSelector.setBounds(_tmpRect);
			
			
			int hspace	= hoffset/22;
			_tmpRect.set(left + hspace, top  + hoffset/2, _drawRect.right - width - hspace, top + hoffset + hoffset/6 );
			_volume.setBounds(_tmpRect);
			
			_tmpRect.set(left + hspace, top  + hoffset + hoffset/5, _drawRect.right - width - hspace, top + height - vspace - (hoffset - vspace)/2);
			_modulator.setBounds(_tmpRect);
			
			_tmpRect.set(left, top + height - (hoffset -vspace)/2-vspace, _drawRect.right - width, top + height - vspace);
			_playBtn.setBounds(_tmpRect);
			return bLand;
		}
		catch (Throwable e) {
			
		}
		return false;
	}
	//***********************************************************************************************
	public void postRedrawUI() {
		
		// Skips the redraw when the activity has been collected.
		final Activity activity = activity();
		
		if (activity!=null) {
			try {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						invalidate();
					}
				});
			}
			catch (Throwable e) {
				
			}
		}
	}

	//ButtonListener impl
	//***********************************************************************************************
	@Override
	public void playClick(int i) {
		
	}
	//Button handlers
	//***********************************************************************************************
	public void onClick(int indx) {
		
		// Only the play button is handled: its current on state decides whether playback starts or
		// stops.
		switch (indx) {
		case	PLAY__BTN:
			try {
				if (!_playBtn.isOn()) {
					stopPlay();
				}
				else {
					startPlay(true);
				}
				
				System.gc();
			}
			catch (Throwable e) {
				
			}
			break;
		}
		
	}
	//***********************************************************************************************
	public void playFeedback() {
	}

	//***********************************************************************************************
	public void startPlay(boolean bPush) {
		 
		// The flag is set before the try, so it changes even if the oscillator or player call
		// throws.
		_isPlaying = true;
		
		try	 {
			GeneratorSettings oscillator = this.oscillator();
			if (oscillator!=null)
				oscillator.setOn(true);
			_playBtn.switchOn();
			
			if (_player!=null)  {
				_player.playSound();
				postRedraw();
			}
		}
		catch (Throwable e) {
			
		}
	}
	//***********************************************************************************************	
	public void stopPlay() {
		
		_isPlaying = false;
		try	 {
			GeneratorSettings oscillator = this.oscillator();
			if (oscillator!=null)
				oscillator.setOn(false);
			_playBtn.switchOff();
			
			if (_player!=null) {
				_player.stopSound();
				postRedraw();
			}
		}
		catch (Throwable e) {
			
		}
	}
	
	//DoubleSelectorListener impl
	//***********************************************************************************************
	@Override
	public void redraw() {
		
		postInvalidate();
	
	}
	
	protected Player		getPlayer() {
		return _player;
	}
	//***********************************************************************************************
	public void postRedraw() {
		
		try {
			
			// If activity() returns null, the resulting exception is caught and no redraw is
			// posted.
			activity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					postInvalidate();
				}
			});
		}
		catch (Throwable e) {
			
		}
	}
	//*********************************************************************************************
	@Override
	public void changeValue(float value, boolean bTone) {
		
				
		try {
			GeneratorSettings oscillator = this.oscillator();
			
			if (oscillator==null) {
				return;
			}
			
			// The selector reports either a detune step or a tone step, chosen by bTone.
			if (!bTone) {
				// Detune is kept within -50..50, so a step of 10 from 45 gives 55, which is
				// clamped to 50. It is then read back from the oscillator, so the cached value
				// matches what was stored.
				_detune+=(value);
				if (_detune < -50) {
					_detune = -50;
				}
				if (_detune > 50) {
					_detune = 50;
				}
				
				oscillator.setDetune(_detune);
				
				_detune = oscillator.getDetune();
				
				activity().onToneChanged();
				
			}
			else {
				// The float step is added to the int index and truncated, so an index of 3 with a
				// step of 1.7 becomes 4. The result is then clamped to 0..getToneVariations()-1.
				_toneIndex+=(value);
				if (_toneIndex < 0) {
					_toneIndex = 0;
				}
			
				int n = oscillator.getToneVariations();
				if (_toneIndex >= n) {
					_toneIndex = n - 1;
				}
				oscillator.setToneByIndex(_toneIndex);
				_tone = oscillator.getTone();
				
				// Tells the activity the tone changed after the oscillator has been updated.
				activity().onToneChanged();
			}
			postInvalidate();
		}
		catch (Throwable e) {
			
		}
	}
	//
	//***********************************************************************************************
	@Override
	public void doredraw() {
		
		postRedraw();
	
	}
	//WaveTypeListener impl
	//***********************************************************************************************
	@Override
	public void onWaveTypeChanged(int type) {
			
		try {
			GeneratorSettings oscillator = this.oscillator();
			if (oscillator!=null) {
				// The cached wave type is updated only when an oscillator exists, so it cannot
				// drift from the stored one.
				oscillator.setType(type);
				_waveType = type;
				postRedraw();
			}
		}
		catch (Throwable e) {
			
		}
		
	}
//SliderListener impl
	//***********************************************************************************************
//***********************************************************************************************
@Override
public void sliderredraw() {
	
	postRedraw();

}
	//***********************************************************************************************
	@Override
	public void onSliderChanged(int index, double value) {
		
		switch (index) {
		case	VOLUME_SLIDER:
			try {
				GeneratorSettings oscillator = this.oscillator();
				if (oscillator!=null) {
					// Squares the slider value to get volume, so a slider at 0.5 stores 0.25, the
					// inverse of the square root used in init.
					oscillator.setVolume(value*value);
				}
			}
			catch (Throwable e) {
				
			}
			break;
		case FAZE_SLIDER:
			try {
				GeneratorSettings oscillator = this.oscillator();
				if (oscillator!=null) {
					// Phase is the slider value times π, so a value of 1 gives π.
					oscillator.setFaze(value*Math.PI);
				}
			}
			catch (Throwable e) {
				
			}
			break;
		case MODULATION_SLIDER:
			try {
				GeneratorSettings oscillator = this.oscillator();
				if (oscillator!=null) {
					oscillator.setModulation(value);
				}
			}
			catch (Throwable e) {
				
			}
			break;
		}
	}
}
