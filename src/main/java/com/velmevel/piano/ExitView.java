/*
 * Draws a static farewell screen: a dark background filled across the view, then three
 * horizontally centred text lines in two colours. The text size is a tenth of the view height, set
 * whenever the size changes, and drawFace halves it for the lower two lines before restoring it.
 * init stores the Piano activity weakly, and exit finishes it if it still exists.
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

public class ExitView extends View {
	/**
	 * Weak so this view does not keep the activity alive; it stays null until init is called.
	 */
	protected WeakReference<Piano> _activity = null;
	protected Rect _drawRect = new Rect();
	protected Rect _tmpRect  = new Rect();
	protected Paint _paint   = new Paint();
	protected Paint _tpaint  = new TextPaint( Paint.ANTI_ALIAS_FLAG );
	protected boolean _hitted = false;
	
	public ExitView(Context context) {
		super(context);
		
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	public ExitView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	public ExitView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}
	
	public void init( Piano activity ) {
		_activity = new WeakReference<Piano>( activity );
	}
	
	public Piano activity() {
		if ( _activity == null ) {
			return null;
		}
		
		return _activity.get();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try {
			getDrawingRect( _drawRect );
			
			drawBackground( canvas );
			drawFace( canvas );
		} catch ( Throwable e ) {
		}
	}
	
	protected void drawBackground( Canvas canvas ) {
		 _paint.setColor( 0xff252b3b );
		 _paint.setStyle( Paint.Style.FILL_AND_STROKE );
		 
		 canvas.drawRect( _drawRect, _paint );
	}

	protected void drawFace( Canvas canvas ) {
		final int SAV_COUNT = canvas.save();
		
		_tpaint.setColor( 0xfff3b848 );
		
		String text = "Thank you";
		_tpaint.getTextBounds( text, 0, text.length(), _tmpRect );
		
		int ystart = _tmpRect.height();
		int xleft  = _tmpRect.width();
		
		// Centres horizontally from the measured bounds, e.g. a 1000 px wide view and 400 px wide
		// text give x = left + 300.
		int x = _drawRect.left + ( _drawRect.width() - xleft ) / 2;
		int y = _drawRect.top + ( _drawRect.height() - ystart ) / 2;
		
		canvas.drawText( "Thank you", x, y, _tpaint );
		
		float ot = _tpaint.getTextSize();
		// The full size is restored at the end so the next draw starts from the size set in
		// onSizeChanged.
		_tpaint.setTextSize( ot / 2 );

		_tpaint.getTextBounds( "for using my synth", 0, 18, _tmpRect );
		
		ystart = _tmpRect.height();
		xleft  = _tmpRect.width();

		// Drops the second line two of its own text heights below the first baseline; the third
		// line goes one more height below.
		y += ystart*2;
		x = _drawRect.left + ( _drawRect.width() - xleft ) / 2;
		canvas.drawText( "for using my synth", x, y, _tpaint );
		
		_tpaint.setColor( 0xffbc5d1c );
		_tpaint.getTextBounds( "Sorry for the ads :)", 0, 20, _tmpRect );
		
		ystart = _tmpRect.height();
		xleft  = _tmpRect.width();
		x = _drawRect.left + ( _drawRect.width() - xleft ) / 2;
		canvas.drawText( "Sorry for the ads :)", x, y+ystart, _tpaint );
		
		_tpaint.setTextSize( ot );
		
		canvas.restoreToCount( SAV_COUNT );
	}
	
	@Override
	public boolean onTouchEvent( MotionEvent event ) {
		return super.onTouchEvent( event );
	}

	private void exit() {
		try {	
			// The activity may already be collected, so a null result skips finishing.
			Piano activity = activity();
			if ( activity != null ) {
				activity.finish();
			}
		} catch ( Throwable e ) {
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// text height is a tenth of the view height
		float unit = h / 10;
		_tpaint.setTextSize( unit );
	}

	public void doredraw() {
		postInvalidate();
	}
}
