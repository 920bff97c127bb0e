/*
 * Extends the oscillator view with an envelope page of three vertical sliders for attack, sustain
 * and release, plus an env button that switches between that page and the base controls.
 * _bEnvelope, set from the env button in onClick, decides what drawFace draws and which controls
 * onTouchEvent offers events to. The play and env buttons stay live on both pages. Envelope values
 * are read from and written to the shared SoundPlayer rather than the single oscillator.
 */
package com.velmevel.piano;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.velmevel.piano.SoundPlayer.GeneratorSettings;

public class GeneratorViewEnv extends GeneratorView {

	
	/**
	 * Ids for the envelope sliders and the env button; each is matched in onSliderChanged or
	 * onClick.
	 */
	final public static int		ATTACK_SLIDER	=	20;
	final public static int		RELEASE_SLIDER	=	21;
	final public static int		SUSTAIN_SLIDER	=	22;
	final protected static int	ENV_BTN			=	22;

	
	
		
	/**
	 * Vertical sliders that are shown and touchable only while the envelope page is active.
	 */
	protected VSlider				_sliderA			= new VSlider(ATTACK_SLIDER);
	protected VSlider				_sliderS			= new VSlider(SUSTAIN_SLIDER);
	protected VSlider				_sliderR			= new VSlider(RELEASE_SLIDER);
	protected PushBtn				_envBtn				= new PushBtn(ENV_BTN);

	
	protected boolean						_bEnvelope	 		= false;	// envelope sliders shown
	//**************************************************************************************************
	public GeneratorViewEnv(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	}
	//**************************************************************************************************
	public GeneratorViewEnv(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	//**************************************************************************************************
	public GeneratorViewEnv(Context c) {
		super(c);
	}
	
	
	
	/**
	 * Detaches the envelope controls first and then lets the base class detach its own.
	 */
	public void clear() {
		try {

			_envBtn.setListener	(null);
			_sliderA.setListener(null);
			_sliderS.setListener(null);
			_sliderR.setListener(null);
		}
		catch (Throwable e) {
			
			e.printStackTrace();
		}
		
	
		super.clear();
	}
	//**************************************************************************************************
	@Override
	public void init(Piano activity, Player player, int index) {
		
		// The base init runs first, so _soundPlayer is set before the envelope values are read
		// from it below.
		super.init(activity, player, index);
		

		_sliderA.setListener(this);
		_sliderS.setListener(this);
		_sliderR.setListener(this);
		
		_envBtn.setText	("env");
		_envBtn.setSelectColor(0xFFBC5D1C);
		_envBtn.setListener	(this);
		
		try {
			
			// Attack and release are shown as square roots of the stored values, matching the
			// squaring in onSliderChanged; sustain is shown as stored.
			_sliderA.setValue(Math.sqrt(_soundPlayer.getAttack()));
			_sliderS.setValue(_soundPlayer.getSustain());
			_sliderR.setValue(Math.sqrt(_soundPlayer.getRelease()));
			
		}
		catch (Throwable e) {
			
		}
	}
	
/**
 * Reloads the base controls, then the three envelope sliders, from the current sound player.
 */
public void reinitControlls() {
		
		super.reinitControlls();
		
		try {
			
			_sliderA.setValue(Math.sqrt(_soundPlayer.getAttack()));
			_sliderS.setValue(_soundPlayer.getSustain());
			_sliderR.setValue(Math.sqrt(_soundPlayer.getRelease()));

		}
		catch (Throwable e) {
			
		}
	}
	//	**************************************************************************************
	@Override
	protected void drawFace (Canvas canvas) {
		
		// On the base page the play button is drawn by the base drawFace and again here, and the
		// env button is added on top; the envelope page draws only the two buttons and the three
		// sliders.
		if (!_bEnvelope) {
			super.drawFace(canvas);
			_playBtn.draw	(canvas);
			_envBtn.draw	(canvas);
		}
		else {
			_playBtn.draw	(canvas);
			_envBtn.draw	(canvas);
			_sliderA.draw	(canvas);
			_sliderS.draw	(canvas);
			_sliderR.draw	(canvas);
		
			_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
			_tpaint.setColor(0xFF949086);
			// Labels are three fifths of the modulation slider's height, and each letter is placed
			// by its slider's getPointerTop minus that size.
			float f = _modulator.getHeight() * 3 / 5;
			_tpaint.setTextSize(f);
			int x = _sliderA.getPointerTop();
			
			int p = (int) f;
			float y = _sliderA.getTop() + p;
			
			canvas.drawText("A", x - p, y, _tpaint);
		
			canvas.drawText("S", _sliderS.getPointerTop() - p, y, _tpaint);
			canvas.drawText("R", _sliderR.getPointerTop() - p, y, _tpaint);
		}
		
	}
	
	//****************************************************************************
	public boolean onTouchEvent(MotionEvent event) {
		
		// The two buttons get the event first on either page; the rest of the dispatch depends on
		// which page is showing.
		try {
			if (_playBtn.handleTouchEvent(event))
				return true;
			
			if (_envBtn.handleTouchEvent(event))
				return true;
			
			if (!_bEnvelope) {
				if (_typeSelector.handleTouchEvent(event))
					return true;
			
				if (_selector.handleTouchEvent(event)) 
					return true;
			
				if (_volume.handleTouchEvent(event))
					return true;
				
				_modulator.handleTouchEvent(event);
			}
			else {
				if (_sliderA.handleTouchEvent(event))
					return true;
				
				if (_sliderS.handleTouchEvent(event))
					return true;
				
				_sliderR.handleTouchEvent(event);
			}
			
		}
		catch (Throwable e) {
			
		}
		return true;
	}
	//********************************************************************************************
	@Override	
	protected boolean setControlsBounds () {
		
		try {
			
			getDrawingRect(_drawRect);
			int width	= _drawRect.width();
			int height	= _drawRect.height();
			
			boolean bLand = false;
			// side takes the role that width has in the base layout, which leaves width free to
			// spread the envelope sliders across the full view.
			int side	= width;
			if (width > height) {
				bLand		= true;
				side		= height;
			}
			int hoffset	= side/4;
			side		= side * 17/20;
			
			int vspace	= height/45;
			
			int left	= _drawRect.right - side;
			int top		= _drawRect.top;
			
			_tmpRect.set(left, top, left + side, top + hoffset);
			_sdisplay.setBounds(_tmpRect);
			_tmpRect.set(left, top + hoffset, left + side, top + side);
			_selector.setBounds(_tmpRect);
			
			//wave type selector
			hoffset	= height/2;
			left	= _drawRect.left;
			top		= _drawRect.top;
			_tmpRect.set(left, top, _drawRect.right - side, top + hoffset/2);
			
			
			_typeSelector.setBounds(_tmpRect);
			
			
			int hspace	= hoffset/22;
			_tmpRect.set(left + hspace, top  + hoffset/2, _drawRect.right - side - hspace, top + hoffset + hoffset/6 );
			_volume.setBounds(_tmpRect);
			
			_tmpRect.set(left + hspace, top  + hoffset + hoffset/5, _drawRect.right - side - hspace, top + height - vspace - (hoffset - vspace)/2);
			_modulator.setBounds(_tmpRect);
			
			
		
			// The left column is split into a play button 2/3 of its width, then a gap of 1/8 of
			// that, then an env button to the column's right edge.
			int columnW   = _drawRect.right -  side -left;
			// For a 1000x600 view the column is 490 wide, the play button 326, the gap 40, and the
			// env button spans 366 to 489.
			int envAreaW  = columnW/3;
			int playBtnW  = columnW*2/3;
			int gap       = playBtnW/8;
			_tmpRect.set(left, top + height - (hoffset -vspace)/2-vspace, left + playBtnW, top + height - vspace);
			_playBtn.setBounds(_tmpRect);
			
			_tmpRect.set(_tmpRect.right + gap, top + height - (hoffset -vspace)/2-vspace, _tmpRect.right + envAreaW, top + height - vspace);
			_envBtn.setBounds(_tmpRect);
			
			
			// The three sliders split the full width into thirds and stop above the buttons. At
			// 1000x600 the button height is 143 and the bottom edge is 422, and the sliders cover
			// 0-333, 333-666 and 666-1000, with the last taking any remainder.
			int X		= _drawRect.left;
			int Y		= _drawRect.top;
			
			int btnH	= (hoffset - vspace)/2;
			int bottom	= Y + height - btnH - btnH/4;
			int wX = width/3;
			_tmpRect.set(X, Y, X + wX, bottom);
			_sliderA.setBounds(_tmpRect);
			X+=_tmpRect.width();
			
			_tmpRect.set(X, Y, X + wX, bottom);
			_sliderS.setBounds(_tmpRect);
			X+=_tmpRect.width();
			
			_tmpRect.set(X, Y, _drawRect.left + width, bottom);
			_sliderR.setBounds(_tmpRect);
			return bLand;
		}
		catch (Throwable e) {
			
		}
		return false;
	 
	}
	
	//Button handlers
	//***********************************************************************************************
	@Override
		public void onClick(int indx) {
			
			// Repeats the base play handling and adds the env button, whose on state chooses the
			// page.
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
			case ENV_BTN:
				try {
					
					if (!_envBtn.isOn()) {
						
						_bEnvelope = false;
					}
					else {
						_bEnvelope = true;
					}
					
					// Posts a redraw so the newly chosen page appears.
					postRedraw();
					
					
					System.gc();
				}
				catch (Throwable e) {
				}
				break;
			}
			
		}
	
	//SliderListener impl
	//***********************************************************************************************
	@Override
	public void onSliderChanged(int index, double value) {
		
		switch (index) {
		case	VOLUME_SLIDER:
			try {
				GeneratorSettings oscillator = this.oscillator();
				if (oscillator!=null) {
					oscillator.setVolume(value*value);
				}
			}
			catch (Throwable e) {
				
			}
			break;
		// Attack and release store the square of the slider value, so 0.5 gives 0.25; sustain is
		// stored linearly. All three go to the sound player, with no oscillator check.
		case ATTACK_SLIDER:
			try {
					_soundPlayer.setAttack(value*value);
			}
			catch (Throwable e) {
				
			}
			break;
			case SUSTAIN_SLIDER:
				try {
					_soundPlayer.setSustain(value);
				}
				catch (Throwable e) {
					
				}
				break;
			case RELEASE_SLIDER:
				try {
					_soundPlayer.setRelease(value*value );
				}
				catch (Throwable e) {
					
				}
				break;
		case FAZE_SLIDER:
			try {
				GeneratorSettings oscillator = this.oscillator();
				if (oscillator!=null) {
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
