/*
 * Shows an octave selector and a reverb slider side by side, each with a text label, and passes
 * the user's changes to the Piano activity. init registers this view as listener on both controls
 * and pushes the stored octave and reverb into them. onSizeChanged sets the label text size and
 * lays out both controls, and onDraw then paints the background, labels and controls inside those
 * bounds. Touches go to the octave selector first and reach the slider only if the selector does
 * not consume them. clear detaches both listeners so the controls stop calling back.
 */
package com.velmevel.piano;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

public class OctaveView   extends View implements OctaveSelector.OctaveListener,Slider.SliderListener
{
	public static final int REVERB_SLIDER = 15;
	/**
	 * Held weakly so this view does not keep the activity alive; activity() yields null before
	 * init or after the activity is collected.
	 */
	protected WeakReference<Piano> _activity = null;
	protected Rect  _drawRect = new Rect();
	protected Paint _paint = new Paint();
	protected Paint _tpaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	protected int         _octave = 1;
	protected OctaveSelector _octaveSelector = new OctaveSelector();
	protected ReverbSlider _reverb = new ReverbSlider(REVERB_SLIDER);
	protected double      _reverbVal = 0.0;
	protected Rect        _tmpRect = new Rect();
	private 	boolean _hitted = false;
	public OctaveView(Context context)
	{
		super(context);
		this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	public OctaveView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	public OctaveView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	/**
	 * Must run before the controls report changes, because onOctaveChanged and onSliderChanged
	 * reach the activity only through the reference stored here.
	 */
	public void init(Piano activity)
	{
		_activity = new WeakReference<Piano>(activity);
		_octaveSelector.setListener(this);
		_octaveSelector.setSelection(_octave);
		_reverb.setListener(this);
		_reverb.setValue(_reverbVal);
	}

	public Piano activity()
	{
		if (null == _activity)
		{
		    return null;
		}

		return _activity.get();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Any failure while drawing is swallowed, so a bad frame is left partly painted instead of
		// crashing the app.
		try
		{
			this.getDrawingRect(_drawRect);
			drawBackground(canvas);
			drawFace(canvas);
		}
		catch (Throwable e)
		{
			
		}
	}

	protected void drawBackground(Canvas canvas)
	{
		_paint.setColor(0xff7e9aac);
		_paint.setStyle(Paint.Style.FILL_AND_STROKE);
		canvas.drawRect(_drawRect, _paint);
	}

	protected void drawFace(Canvas canvas)
	{
		_octaveSelector.draw(canvas);
		canvas.save();

		_tpaint.setColor(0xff210900);
		_tpaint.getTextBounds("octave",0,6,_tmpRect);
		int tx = _tmpRect.height();
		int selWidth = _drawRect.height();
		// Places the label baseline at top + text height + half the leftover height, e.g. view
		// height 60 and text height 20 give baseline top + 40; the text height also serves as the
		// left margin.
		int ty = _drawRect.top + tx+ (selWidth - tx)/2 ;
		canvas.drawText("octave", _drawRect.left +tx, ty, _tpaint);
		// The reverb label is half the slider height, e.g. a 40 px slider gives 20 px text.
		float rwt = _reverb.getHeight() * 2 / 4;
		float prev_size = _tpaint.getTextSize();
		_tpaint.setTextSize(rwt);
		int rvx = _reverb.getLeft();
		int rvy = _reverb.getPointerTop() -(int)rwt/2; 
		_tpaint.getTextBounds("reverb",0,6,_tmpRect);
		// Half the spare slider width centers the label horizontally over the slider.
		int rw = _reverb.getWidth() - _tmpRect.width();
		rvx= rvx + rw/2;
		int rvh= _tmpRect.height();
		// Keeps the label, which sits above the slider pointer, from rising past the top edge of
		// the view.
		if (rvy - rvh < _drawRect.top)
		{
			rvy	= _drawRect.top	+ rvh;
		}
		canvas.drawText("reverb", rvx,rvy, _tpaint);
		// Restores the size set in onSizeChanged so the next frame measures the octave label at
		// that size.
		_tpaint.setTextSize(prev_size);
		_reverb.draw(canvas);
		
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		try
		{
			if (_octaveSelector.handleTouchEvent(event))
			{
			    return true;
			}

			_reverb.handleTouchEvent(event);
		}
		catch (Throwable e)
		{
		}

		// Always claims the event so the view keeps receiving the rest of the gesture.
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
	    super.onSizeChanged(w, h, oldw, oldh);
		// Integer arithmetic: h = 91 gives 182 / 4 = 45 px text.
		float textSize = h * 2 / 4;
		_tpaint.setTextSize(textSize);
		setControlsBounds();
	}
	
	protected boolean setControlsBounds()
	{
		boolean ret = false;
		try
		{
			this.getDrawingRect(_drawRect);
			int w = _drawRect.width();
			int height = _drawRect.height();
			_tpaint.getTextBounds("octave",0,6,_tmpRect);
			int tx = _tmpRect.width();
			// Selector runs from after the label plus a gap equal to the view height up to 3/5 of
			// the width; the slider fills the rest minus a right padding of height/3, vertically
			// from height/3 down to height/11 above the bottom. Example: w = 1000, h = 99, label
			// 120 px gives selector 219..600 and slider 600..967, rows 33..90.
			int octaveLeft = _drawRect.left+tx + height;
			int octaveTop = _drawRect.top;
			int octaveRight = _drawRect.left + w*3/5;
			_tmpRect.set(octaveLeft, octaveTop, octaveRight, _drawRect.bottom);
			_octaveSelector.setBounds(_tmpRect);
			int rverbPadding= height/3;
			int rverbTop = _drawRect.top+rverbPadding;
			int rverbBottom = _drawRect.bottom -height/11;
			_tmpRect.set(octaveRight, rverbTop, _drawRect.right- rverbPadding, rverbBottom);
			_reverb.setBounds(_tmpRect);
			ret = true;
		}
		catch (Throwable e)
		{
			
		}
		return ret;
		
	}
	
	public void setOctave(int oct)
	{
		_octave = oct;
		_octaveSelector.setSelection(oct);
	}

	public void setReverbValue(double value)
	{
		_reverbVal = value;
		_reverb.setValue(value);
	}

	public void clear()
	{
		try
		{
			_octaveSelector.setListener(null);
			_reverb.setListener(null);
		}
		catch (Throwable e)
		{
		    e.printStackTrace();
		}
	}

	public void doredraw()
	{
		this.postInvalidate();
	}
	
	@Override
	public void onOctaveChanged(int octave)
	{
		try
		{
			_octave = octave;
			// If activity() is null the exception is caught, so the octave is recorded here but
			// the piano is not told.
			activity().onOctaveSet(_octave);
		}
		catch (Throwable e)
		{
			
		}
	}

	public void sliderredraw()
	{
		this.postInvalidate();
	}

	public void onSliderChanged(int id, double value)
	{
	    if (id == REVERB_SLIDER)
		{
			try
			{
				_reverbVal = value;
				// Snaps the ends of the range: 0.07 becomes 0, 0.97 becomes 1, 0.5 passes
				// unchanged; ids other than REVERB_SLIDER are ignored.
				if (_reverbVal < 0.100)
				{
				    _reverbVal = 0;
				}

				if (_reverbVal > 0.95)
				{
				    _reverbVal = 1;
				}		

				activity().onReverbSet(_reverbVal);
			}
			catch (Throwable e)
			{
			}
		}
	}
}
