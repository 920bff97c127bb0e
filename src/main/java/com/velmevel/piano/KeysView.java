/*
 * Draws a ten-key piano keyboard (white keys C through the next E, with a black key beside each
 * white key that has a sharp) and turns multi-touch input into note on/off calls on sound
 * generators. Touch events pass through pointerDown, pointerMove and pointerUp, which map each
 * pointer id to a key with hitKeys and move that id from its old key to its new one. Each Key
 * keeps the ids pressing it, starts its generator when the first id arrives and stops it when the
 * last leaves. Octave, tone, player and release calls go to every white key and its sharp. Keys
 * stay silent until setPlayer supplies a sound player, and postRedraw works only after
 * init(Piano).
 */
package com.velmevel.piano;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

public class KeysView extends View
{
	public KeysView(Context context) {
		super(context);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		init();
	}

	public KeysView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		init();
	}

	public KeysView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		init();
	}
	
	/**
	 * Creates the pointer pool and the key table, then sizes keys from whatever drawing rect the
	 * view has now; onSizeChanged recomputes the sizes once the real size is known.
	 */
	public void init()
	{
		initPointers();
		initKeys();
		resetWidths();
	}
	
	private void initPointers()
	{
		int l = _pointers.length;
		for (int i = 0; i < l; i++){
			_pointers[i] = new Pointer();
		}
		_pointersCount = 0;
	}

	/**
	 * Splits the width into ten keys and nine gaps. For width 1000: 1000/14 = 71, 71/9 = 7 for the
	 * gap, (1000 - 63)/10 = 93 for the key, and corner radius 93/10 = 9 (integer division). A gap
	 * below 1 is raised to 1 so neighbouring keys always stay apart.
	 */
	public void resetWidths()
	{
		getDrawingRect(_drawRect);
		int width = _drawRect.width();
		int cnt = 7+7;
		if (_whiteKeys.length>1)
		{
			_spaceWidth = ((width/cnt)) / (_whiteKeys.length-1);
		}
		if (_spaceWidth<1)
		{
			_spaceWidth = 1;
		}
		_keyWidth = ((width - (_spaceWidth*(_whiteKeys.length-1)))/_whiteKeys.length);
		_r = (_keyWidth / 10);
	}
	
	/**
	 * Each key lists the same note in five octaves, each value about double the one before, and
	 * octave indices 0 to 4 pick from that list. Generator indices run 0 to 16 in chromatic order,
	 * sharps included, so each sounding key drives its own generator. E and B get no sharp, so no
	 * black key is drawn or hit after them.
	 */
	public void initKeys()
	{
		Key c = new Key();
		c.setName("C");
		c.setFrequences(32.7032, 65.41, 130.8, 261.6, 523.3);
		c.setGenerator(0);
		Key c_ = new Key();
		c_.setName("C#");
		c_.setFrequences(34.65, 69.30, 138.6, 277.2, 554.4);
		c_.setGenerator(1);
		c._diezKey = c_;
		_whiteKeys[0] = c;
		Key d = new Key();
		d.setName("D");
		d.setFrequences(36.71, 73.42, 146.8, 293.7, 587.3);
		d.setGenerator(2);
		Key d_ = new Key();
		d_.setName("D#");
		d_.setFrequences(38.89, 77.78, 155.6, 311.1, 622.3);
		d_.setGenerator(3);
		d._diezKey = d_;
		_whiteKeys[1] = d;
		Key e = new Key();
		e.setName("E");
		e.setFrequences(41.20, 82.41, 164.8, 329.6, 659.3);
		e.setGenerator(4);
		e._diezKey = null;
		_whiteKeys[2] = e;
		Key f = new Key();
		f.setName("F");
		f.setFrequences(43.65, 87.31, 174.6, 349.2, 698.5);
		f.setGenerator(5);
		Key f_ = new Key();
		f_.setName("F#");
		f_.setFrequences(46.25, 92.50, 185.0, 370.0, 740.0);
		f_.setGenerator(6);
		f._diezKey = f_;
		_whiteKeys[3] = f;
		Key g = new Key();
		g.setName("G");
		g.setFrequences(49.00, 98.00, 196.0, 392.0, 784.0);
		g.setGenerator(7);
		Key g_ = new Key();
		g_.setName("G#");
		g_.setFrequences(51.91, 103.8, 207.7, 415.3, 830.6);
		g_.setGenerator(8);
		g._diezKey = g_;
		_whiteKeys[4] = g;
		Key a = new Key();
		a.setName("A");
		a.setFrequences(55.00, 110.0, 220.0, 440.0, 880.0);
		a.setGenerator(9);
		Key a_ = new Key();
		a_.setName("A#");
		a_.setFrequences(58.27, 116.5, 233.1, 466.2, 932.3);
		a_.setGenerator(10);
		a._diezKey = a_;
		_whiteKeys[5] = a;
		Key b = new Key();
		b.setName("B");
		b.setFrequences(61.74, 123.5, 246.9, 493.9, 987.8);
		b.setGenerator(11);
		b._diezKey = null;
		_whiteKeys[6] = b;
		Key c1_ = new Key();
		c1_.setName("C");
		c1_.setFrequences(65.41, 130.8, 261.6, 523.3, 1047.0);
		c1_.setGenerator(12);
		Key cis = new Key();
		cis.setName("C#");
		cis.setFrequences(69.30, 138.6, 277.2, 554.4, 1109.0);
		cis.setGenerator(13);
		c1_._diezKey = cis;
		_whiteKeys[7] = c1_;
		Key d1_ = new Key();
		d1_.setName("D");
		d1_.setFrequences(73.42, 146.8, 293.7, 587.3, 1175.0);
		d1_.setGenerator(14);
		Key dis = new Key();
		dis.setName("D#");
		dis.setFrequences(77.78, 155.6, 311.1, 622.3, 1245.0);
		dis.setGenerator(15);
		d1_._diezKey = dis;
		_whiteKeys[8] = d1_;
		Key e1_ = new Key();
		e1_.setName("E");
		e1_.setFrequences(82.41, 164.8, 329.6, 659.3, 1319.0);
		e1_.setGenerator(16);
		e1_._diezKey = null;
		_whiteKeys[9] = e1_;
	}

	/**
	 * The activity is held through a weak reference, and activity() returns null if it was never
	 * set or has been collected.
	 */
	public void init(Piano activity) 
	{
		_activity = new WeakReference<Piano>(activity);
	}
	
	public Piano activity()
	{
		return _activity==null?null:(_activity.get());
	}
	
	/**
	 * A Throwable from any key ends the loop silently, so keys after it are left untouched; the
	 * three loops below behave the same way.
	 */
	public void release()
	{
		try {
			int l = _whiteKeys.length;
			for (int i=0; i<l; i++)
			{
				_whiteKeys[i].release();
				if (_whiteKeys[i]._diezKey!=null)
					_whiteKeys[i]._diezKey.release();
			}
		} catch (Throwable e) { }
	}
	
	public void onToneSet()
	{
		try {
			int l = _whiteKeys.length;
			for (int i=0; i<l; i++)
			{
				_whiteKeys[i].onToneSet();
				if (_whiteKeys[i]._diezKey!=null)
					_whiteKeys[i]._diezKey.onToneSet();
			}
		} catch (Throwable e) { }
	}

	/**
	 * The index is stored in each key and used to index a five-entry frequency list. Values
	 * outside 0 to 4 are still stored, and each key's lookup then throws inside its own try, so
	 * the generator frequency stays unchanged.
	 */
	public void setOctave(int newOctave)
	{
		try {
			int l = _whiteKeys.length;
			for (int i=0; i<l; i++)
			{
				_whiteKeys[i].setOctave(newOctave);
				if (_whiteKeys[i]._diezKey!=null)
					_whiteKeys[i]._diezKey.setOctave(newOctave);
			}
			System.gc();
		} catch (Throwable e) { }
	}
	
	public void setPlayer(Player player)
	{
		try {
			int l = _whiteKeys.length;
			for (int i=0; i<l; i++)
			{
				_whiteKeys[i].setPlayer(player);
				if (_whiteKeys[i]._diezKey!=null)
					_whiteKeys[i]._diezKey.setPlayer(player);
			}
		} catch (Throwable e) { }
	}
	
	/**
	 * The drawing rect is refreshed first because every draw helper reads it. The black keys are
	 * drawn after the white ones so they paint over them.
	 */
	@Override
	protected void onDraw(Canvas canvas) 
	{
		try {
			getDrawingRect(_drawRect);

			drawBackground(canvas);
			drawKeys(canvas);
		} catch (Throwable e) { }
	}

	protected void drawBackground(Canvas canvas) 
	{
		_paint.setColor(0xFF210900);
		_paint.setStyle(Paint.Style.FILL_AND_STROKE);
		canvas.drawRect(_drawRect, _paint);
	}
	
	protected void drawKeys(Canvas canvas)
	{
		drawWhiteKeys(canvas);
		drawBlackKeys(canvas);
	}
	
	/**
	 * A square-cornered rect fills the top half, and a rounded rect runs from just above the half
	 * line down to one gap above the bottom. This leaves only the lower corners rounded. Both
	 * rects share the pressed or idle colour.
	 */
	protected void drawWhiteKeys(Canvas canvas)
	{
		Key key;
		int l = _whiteKeys.length;
		int x = _drawRect.left;
		_tmpRect.top = _drawRect.top;
		_tmpRect.bottom = _drawRect.bottom/2;
		_rctF.top = _tmpRect.bottom-_r;
		_rctF.bottom = _drawRect.bottom-_spaceWidth;
		// Label size follows key width: a 93 px key gives about 25.8 px text.
		float fontSize = ((float)_keyWidth)/(float)3.6;
		_tpaint.setColor(0xFF252B3B);
		_tpaint.setStyle(Paint.Style.FILL_AND_STROKE);
		_tpaint.setTextSize(fontSize);
		_paint.setColor(0xFFDDDFDE);
		_paint.setStyle(Paint.Style.FILL_AND_STROKE);
		for (int i=0; i<l; i++)
		{
			key = _whiteKeys[i];
			_tmpRect.left = x;
			_tmpRect.right = x+_keyWidth;
			_rctF.left = _tmpRect.left;
			_rctF.right = _tmpRect.right;
			
			if (key._isPressed) {
				_paint.setColor(0xFFF3B848);
			} else {
				_paint.setColor(0xFFDDDFDE);
			}
			canvas.drawRect(_tmpRect, _paint);
			
			canvas.drawRoundRect(_rctF, _r, _r, _paint);
			
			if (key._name!=null) {
				_tpaint.getTextBounds(key._name, 0, key._name.length(), _textRect);
				// Centres the label horizontally using its measured bounds, and puts its baseline
				// one font size above the rounded bottom.
				float px = x + ((_keyWidth-_textRect.width())/2);
				canvas.drawText(key._name, px, _rctF.bottom-fontSize, _tpaint);
			}
			
			x += (_keyWidth+_spaceWidth);
		}
	}
	
	/**
	 * Each black key starts half a white key in from the left edge of its white key and is one
	 * white key wide, so it straddles the gap into the next white key. It spans the top quarter
	 * plus a rounded part down to the half line, which matches the upper-half test in hitKeys.
	 */
	protected void drawBlackKeys(Canvas canvas)
	{
		Key key;
		int l = _whiteKeys.length;
		int x = _drawRect.left;
		_tmpRect.top = _drawRect.top;
		_tmpRect.bottom = (_tmpRect.top+_drawRect.bottom)/4;
		_rctF.top = _tmpRect.bottom-_r;
		_rctF.bottom = (_tmpRect.top+_drawRect.bottom)/2;
		_paint.setColor(0xFF210900);
		_paint.setStyle(Paint.Style.FILL_AND_STROKE);
		// The shared paint's stroke width is saved here and restored after each black key, because
		// the bevel lines are drawn with a thinner stroke.
		float strokeWidth = _paint.getStrokeWidth();
		float strokeWidth2 = _keyWidth/50;
		if (strokeWidth2<1) strokeWidth2 = 1;
		// Bevel and highlight lines are inset by a sixth of the key width, and the unpressed bevel
		// rises a third of the key width above the bottom.
		float bwl = ((float)_keyWidth)/6;
		float bwl2 = ((float)_keyWidth)/3;
		for (int i=0; i<l; i++)
		{
			key = _whiteKeys[i];
			if (key._diezKey!=null)
			{
				if (key._diezKey._isPressed) {
					_paint.setColor(0xFF210900);
				} else {
					_paint.setColor(0xFF210900);
				}
				_tmpRect.left = x+(_keyWidth/2);
				_tmpRect.right = _tmpRect.left+_keyWidth;
				_rctF.left = _tmpRect.left;
				_rctF.right = _tmpRect.right;
				canvas.drawRect(_tmpRect, _paint);
				canvas.drawRoundRect(_rctF, _r, _r, _paint);
				_paint.setStrokeWidth(strokeWidth2);
				if (key._diezKey._isPressed) {
					_paint.setColor(0xFFF3B848);
					_tmpRect2.set(_tmpRect.left+(int)bwl,
								  _tmpRect.top,
								  _tmpRect.right-(int)bwl,
								 ((int)_rctF.bottom)-(int)(_r+0.9));
					canvas.drawRect(_tmpRect2, _paint);
					_paint.setColor(0xFF5E5E5E);
					canvas.drawLine(_rctF.left+bwl, _rctF.bottom-_r, _rctF.right-bwl, _rctF.bottom-_r, _paint);
					canvas.drawLine(_rctF.left+bwl, _rctF.bottom-_r, _rctF.left+bwl, _tmpRect.top, _paint);
					canvas.drawLine(_rctF.right-bwl, _rctF.bottom-_r, _rctF.right-bwl, _tmpRect.top, _paint);
				} else {
					_paint.setColor(0xFF5E5E5E);
					canvas.drawLine(_rctF.left+_r, _rctF.bottom-_r, _rctF.left+bwl, _rctF.bottom-bwl2, _paint);
					canvas.drawLine(_rctF.left+bwl, _rctF.bottom-bwl2, _rctF.right-bwl, _rctF.bottom-bwl2, _paint);
					canvas.drawLine(_rctF.right-bwl, _rctF.bottom-bwl2, _rctF.right-_r, _rctF.bottom-_r, _paint);
					canvas.drawLine(_rctF.left+bwl, _rctF.bottom-bwl2, _rctF.left+bwl, _tmpRect.top, _paint);
					canvas.drawLine(_rctF.right-bwl, _rctF.bottom-bwl2, _rctF.right-bwl, _tmpRect.top, _paint);
				}
				_paint.setStrokeWidth(strokeWidth);
			}
			x += (_keyWidth+_spaceWidth);
		}
	}

	/**
	 * One shared hit result. Index -1 means no key was hit, and each hitKeys call overwrites it,
	 * so callers must use it before the next hit test.
	 */
	protected static class KeyHit
	{
		protected int _keyIndex = -1;
		protected boolean _diez = false;
		
		public void clear()
		{
			_keyIndex = -1;
			_diez = false;
		}
	}
	
	/**
	 * Tracks one active touch: its platform pointer id, the last position stored on a key change,
	 * and the key it currently holds.
	 */
	protected static class Pointer
	{
		protected int _id = 0;
		protected int _x = -1;
		protected int _y = -1;
		protected int _keyIndex = -1;
		protected boolean _diez = false;
		
		public Pointer()
		{
			
		}
		
		/**
		 * Two hits match only if both the white-key index and the sharp flag are equal, so C and
		 * C# on the same index count as different keys.
		 */
		public boolean sameKey(KeyHit keyHit)
		{
			if (keyHit==null) return false;
			if (keyHit._keyIndex!=_keyIndex) return false;
			if (keyHit._diez!=_diez) return false;
			
			return true;
		}
		
		public void clear()
		{
			_id = 0;
			_x = -1;
			_y = -1;
			_keyIndex = -1;
			_diez = false;
		}
		
		/**
		 * Copies every field, which lets pointerUp shift slots down without making new objects.
		 */
		public void set(KeysView.Pointer from)
		{
			_id = from._id;
			_x = from._x;
			_y = from._y;
			_keyIndex = from._keyIndex;
			_diez = from._diez;
		}
	}
	
	/**
	 * One playable note. It tracks which pointer ids are on it, and _isPressed mirrors whether its
	 * generator has been switched on.
	 */
	protected static class Key
	{
		protected double[] _frequences = new double[5];
		protected int _octaveIndex = 1;
		protected String _name = "C";
		protected Key _diezKey = null;
		protected int[] _pointers = new int[10];
		protected int _pointersCount = 0;
		protected boolean _isPressed = false;
		private int _generatorIndex = 0;
		private Player _player = null;
		private SoundPlayer _soundPlayer = null;
		
		public Key()
		{
			clearPointers();
		}
		
		public void release()
		{
			_player = null;
			_soundPlayer = null;
		}
		
		/**
		 * Empties the id list and silences the key. In the constructor this stopPlay returns at
		 * once because the key is not pressed yet.
		 */
		protected void clearPointers()
		{
			_pointersCount = 0;
			if (_pointers!=null)
			{
				int l = _pointers.length;
				for (int i = 0; i < l; i++)
				{
					_pointers[i] = -1;
				}
			}
			
			stopPlay();
		}
		/**
		 * Holds at most nine ids, because adding one more to nine would reach the array length,
		 * and a duplicate id is ignored. Sound starts only on the move from zero to one id.
		 */
		private void addPointer(int id)
		{
			if (_pointers==null) return;
			int l = _pointers.length;
			if ((_pointersCount+1)>=l) return;
			
			for (int i = 0; i < _pointersCount; i++)
			{
				if (_pointers[i]==id) return;
			}
			_pointers[_pointersCount] = id;
			if (_pointersCount==0)
			{
				startPlay();
			}
			_pointersCount++;
		}
		/**
		 * Removes the id and shifts later entries left. For [5,7,9] with count 3, removing 7 gives
		 * [5,9,-1] with count 2. The count is decremented even when the id is absent, and sound
		 * stops only when an id was removed and the count reaches zero or below.
		 */
		private void removePointer(int id)
		{
			int l = _pointers.length;
			boolean removed = false;
			for (int i = 0; i < l; i++)
			{
				if (i<_pointersCount)
				{
					if (removed) {
						_pointers[i-1] = _pointers[i];
						if (i==_pointersCount-1) _pointers[i] = -1;
					} else {
						if (_pointers[i]==id) {
							_pointers[i] = -1;
							removed = true;
						}
					}
				} else {
					_pointers[i] = -1;
				}
			}
			_pointersCount--;
			if (removed && _pointersCount<=0)
			{
				stopPlay();
			}
		}
		
		/**
		 * Takes the generator source from the player, then reapplies the current octave so the
		 * generator gets this key's frequency at once.
		 */
		protected void setPlayer(Player player)
		{
			_player = player;
			_soundPlayer = player._sound;
			setOctave(_octaveIndex);
		}
		/**
		 * Returns null until setPlayer has run or after release, so every caller checks for null.
		 */
		public SoundPlayer.Generator generator()
		{
			if (_soundPlayer==null) return null;
			return _soundPlayer.getGenerator(_generatorIndex);
		}
		/**
		 * Applies the frequency with setFrequencyForced, while onToneSet below uses setFrequency
		 * with the same octave lookup.
		 */
		public void setOctave(int octaveIndex)
		{
			_octaveIndex = octaveIndex;
			try {
				SoundPlayer.Generator generator = generator();
				if (generator!=null)
				{
					generator.setFrequencyForced(_frequences[_octaveIndex]);
				}
			} catch (Throwable e) { }
		}
		
		public void onToneSet()
		{
			try {
				SoundPlayer.Generator generator = generator();
				if (generator!=null)
				{
					generator.setFrequency(_frequences[_octaveIndex]);
				}
			} catch (Throwable e) { }
		}
		
		/**
		 * The pressed guard stops a second call from retriggering. The generator is switched on at
		 * the sound player's current frame position, then the player is asked to play.
		 */
		protected void startPlay()
		{
			if (_isPressed) return;
			_isPressed = true;
			try {
				SoundPlayer.Generator generator = generator();
				if (generator!=null)
				{
					generator.setOn(true, _soundPlayer._framePos);
				}
				if (_player!=null) _player.playSound();
			} catch (Throwable e) { }
		}
		
		protected void stopPlay()
		{
			if (!_isPressed) return;
			_isPressed = false;
			try {
				SoundPlayer.Generator generator = generator();
				if (generator!=null)
				{
					generator.stop();
				}
			} catch (Throwable e) { }
		}
		
		public void setFrequences(double fr1, double fr2, double fr3, double fr4, double fr5)
		{
			_frequences[0] = fr1;
			_frequences[1] = fr2;
			_frequences[2] = fr3;
			_frequences[3] = fr4;
			_frequences[4] = fr5;
		}
		
		public void setName(String name)
		{
			_name = name;
		}
		
		public void setGenerator(int generatorIndex)
		{
			_generatorIndex = generatorIndex;
		}
	}
	
	protected WeakReference<Piano> _activity = null;
	
	protected Rect _drawRect = new Rect();
	protected RectF _rctF = new RectF();
	protected RectF _rctF2 = new RectF();
	protected Paint _paint = new Paint();
	protected Paint _tpaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	protected Rect _tmpRect = new Rect();
	protected Rect _tmpRect2 = new Rect();
	
	protected Rect _textRect = new Rect();
	
	protected int _keyWidth = 10;
	protected int _spaceWidth = 1;
	protected float _r = 1;
	
	protected Key _whiteKeys[] = new Key[10];
	
	/**
	 * A fixed pool of ten Pointer objects reused for every touch; only the first _pointersCount
	 * slots are active, kept in order.
	 */
	protected Pointer _pointers[] = new Pointer[10];
	protected int _pointersCount = 0;
	
	protected KeyHit _keyHit = new KeyHit();
	
	private int findPointer(int pointerId)
	{
		for (int i = 0; i < _pointersCount; i++)
		{
			if (_pointers[i]._id==pointerId) return i;
		}
		return -1;
	}
	
	/**
	 * Returns the existing slot for a known id. Otherwise it takes the next free slot, up to nine
	 * in use, and returns -1 when full so the touch is ignored.
	 */
	private int addPointer(int pointerId)
	{
		int l = _pointers.length;
		int pi = findPointer(pointerId);
		if (pi>=0) return pi;
		
		if ((_pointersCount+1)<l)
		{
			pi = _pointersCount;
			_pointers[_pointersCount].clear();
			_pointers[_pointersCount]._id = pointerId;
			_pointersCount++;
		}
		else return -1;
		
		return pi;
	}
	
	/**
	 * A fresh slot has key index -1, so there is no old key to release. A touch outside every key
	 * is recorded with index -1 and adds the id to no key.
	 */
	private void pointerDown(int x, int y, int pointerId)
	{
		int pi = addPointer(pointerId);
		if (pi<0) return;
		Pointer pointer = _pointers[pi];
		KeyHit keyHit = hitKeys(x, y);
		
		if (pointer.sameKey(keyHit)) return;
		
		Key oldKey = pointer._keyIndex<0?null:_whiteKeys[pointer._keyIndex];
		if (oldKey!=null && pointer._diez) oldKey = oldKey._diezKey;
		if (oldKey!=null)
			oldKey.removePointer(_pointers[pi]._id);
		pointer._keyIndex = keyHit._keyIndex;
		pointer._diez = keyHit._diez;
		pointer._x = x;
		pointer._y = y;
		
		Key newKey = pointer._keyIndex<0?null:_whiteKeys[pointer._keyIndex];
		if (newKey!=null && pointer._diez) newKey = newKey._diezKey;
		if (newKey!=null)
			newKey.addPointer(_pointers[pi]._id);
	}
	
	/**
	 * Only ids already tracked are handled. It returns true only when the pointer moves onto a
	 * different key or off all keys, which tells onTouchEvent to redraw. Position is updated only
	 * on such a change.
	 */
	private boolean pointerMove(int x, int y, int pointerId)
	{
		int pi = findPointer(pointerId);
		if (pi<0) return false;
		Pointer pointer = _pointers[pi];

		KeyHit keyHit = hitKeys(x, y);
		
		if (pointer.sameKey(keyHit)) return false;

		Key oldKey = pointer._keyIndex<0?null:_whiteKeys[pointer._keyIndex];
		if (oldKey!=null && pointer._diez) oldKey = oldKey._diezKey;
		if (oldKey!=null) oldKey.removePointer(_pointers[pi]._id);
		pointer._keyIndex = keyHit._keyIndex;
		pointer._diez = keyHit._diez;
		pointer._x = x;
		pointer._y = y;
		
		Key newKey = pointer._keyIndex<0?null:_whiteKeys[pointer._keyIndex];
		if (newKey!=null && pointer._diez) newKey = newKey._diezKey;
		if (newKey!=null) newKey.addPointer(_pointers[pi]._id);
		
		return true;
	}
	
	/**
	 * Scans every pool slot. It releases the matching slot's key, clears that slot, then shifts
	 * each later slot down one place and clears the slot it came from.
	 */
	private void pointerUp(int x, int y, int pointerId)
	{
		int l = _pointers.length;
		boolean removed = false;
		for (int i = 0; i < l; i++)
		{
			if (removed) {
				_pointers[i-1].set(_pointers[i]);
				_pointers[i].clear();
			} else {
				if (_pointers[i]._id==pointerId) {
					Pointer pointer = _pointers[i];
					Key oldKey = pointer._keyIndex<0?null:_whiteKeys[pointer._keyIndex];
					if (oldKey!=null && pointer._diez) oldKey = oldKey._diezKey;
					if (oldKey!=null)
						oldKey.removePointer(_pointers[i]._id);
					_pointers[i].clear();
					removed = true;
				}
			}
		}
		if (removed) _pointersCount--;
	}
	
	/**
	 * First releases each slot's key by id, then clears every key and sharp directly, so nothing
	 * keeps sounding even if its id list got out of step with the pointers.
	 */
	private void allUp()
	{
		int l = _pointers.length;
		for (int i = 0; i < l; i++)
		{
			Pointer pointer = _pointers[i];
			Key oldKey = pointer._keyIndex<0?null:_whiteKeys[pointer._keyIndex];
			if (oldKey!=null && pointer._diez) oldKey = oldKey._diezKey;
			if (oldKey!=null)
				oldKey.removePointer(_pointers[i]._id);
			_pointers[i].clear();
		}
		_pointersCount = 0;
		
		l = _whiteKeys.length;
		for (int i = 0; i < l; i++)
		{
			_whiteKeys[i].clearPointers();
			if (_whiteKeys[i]._diezKey!=null) {
				_whiteKeys[i]._diezKey.clearPointers();
			}
		}
	}
	
	/**
	 * Each white key's hit area is widened by half a gap on both sides, so a touch in a gap still
	 * lands on a key. With key 93 and gap 7, key 0 covers -3 to 97 and key 1 covers 97 to 197. In
	 * the upper half the sharp of key i is tested first, over 46 to 139 for key 0, so a touch at
	 * 120 there gives C# and in the lower half gives D.
	 */
	private KeyHit hitKeys(int x, int y)
	{
		_keyHit.clear();

		getDrawingRect(_drawRect);
		if (x<_drawRect.left) return _keyHit;
		if (y<_drawRect.top) return _keyHit;
		if (x>_drawRect.right) return _keyHit;
		if (y>_drawRect.bottom) return _keyHit;
		
		int l = _whiteKeys.length;
		int x1 = 0, x2 = 0, x3 = 0, x4 = 0;
		// only the upper half of the view can hit a black key
		boolean upperHalf = y<(_drawRect.top+_drawRect.bottom)/2;
		int halfKeyWidth = (_keyWidth/2);
		int halfSpace = _spaceWidth/2;
		for (int i = 0; i < l; i++)
		{
			if (upperHalf)
			{
				if (_whiteKeys[i]._diezKey!=null)
				{
					// x1 and x2 always hold the same value, the left edge of white key i.
					x3 = x1+halfKeyWidth;
					x4 = x2+halfKeyWidth+_keyWidth;
					if (x>=x3 && x<=x4) 
					{
						_keyHit._keyIndex = i;
						_keyHit._diez = true;
						break;
					}
				}
			}
			
			x3 = x1-halfSpace;
			x4 = x2+_keyWidth+_spaceWidth-halfSpace;
			if (x>=x3 && x<=x4) 
			{
				_keyHit._keyIndex = i;
				_keyHit._diez = false;
				break;
			}
			
			x1 += (_keyWidth+_spaceWidth);
			x2 += (_keyWidth+_spaceWidth);
		}
		
		return _keyHit;
	}
	
	/**
	 * Always returns true so the view keeps receiving the rest of the gesture, and any Throwable
	 * is swallowed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (event==null) return true;

		try {
			final int action = event.getAction() & MotionEvent.ACTION_MASK;
			
			int x = (int) event.getX();
			int y = (int) event.getY();
			
			switch (action)
			{
				case MotionEvent.ACTION_DOWN:
					pointerDown(x, y, event.getPointerId(event.getActionIndex()));
					invalidate();
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					final int pointerIndex = event.getActionIndex();
					pointerDown((int) event.getX(pointerIndex), (int) event.getY(pointerIndex), event.getPointerId(pointerIndex));
					invalidate();
					break;
				// pointerUp ignores coordinates, so passing the primary pointer's position here
				// has no effect.
				case MotionEvent.ACTION_POINTER_UP:
					pointerUp(x, y, event.getPointerId(event.getActionIndex()));
					invalidate();
					break;
				// The last finger lifting, or a cancel, releases every pointer and key at once.
				case MotionEvent.ACTION_UP:
					allUp();
					invalidate();
					break;
				case MotionEvent.ACTION_CANCEL:
					allUp();
					postInvalidate();
					System.gc();
					break;
				// Every pointer in the event is tested, and the view redraws once if any of them
				// changed key.
				case MotionEvent.ACTION_MOVE:
					int k = event.getPointerCount();
					boolean changed = false;
					for (int i=0; i<k; i++){
						if (pointerMove((int) event.getX(i), (int) event.getY(i), event.getPointerId(i))) changed = true;
					}
					if (changed) invalidate();
					break;
				default:
			}
		} catch (Throwable t) { }
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) 
	{
		super.onSizeChanged(w, h, oldw, oldh);
		resetWidths();
		postInvalidate();
	}

	/**
	 * Goes through the activity's UI thread. If activity() is null the call throws, the error is
	 * swallowed, and nothing is redrawn.
	 */
	public void postRedraw() 
	{
		try {
			activity().runOnUiThread(new Runnable() {
	          public void run() {
							KeysView.this.postInvalidate();
	          }
			 });
		} catch (Throwable e) { }
	}

	/**
	 * postInvalidate may be called from any thread, so this needs no activity.
	 */
	public void redraw() 
	{
		postInvalidate();
	}
	
}
