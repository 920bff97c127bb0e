// Stand-in for the ad service's banner: there is no ad service here. It is a plain box with the
// word "Ad", measured to its AdSize, and every load fails with no fill.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class AdView extends View {
	private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private AdSize _adSize = null;
	private AdListener _listener = null;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSize(AdSize adSize) {
		_adSize = adSize;
		requestLayout();
	}

	public void setAdListener(AdListener listener) {
		_listener = listener;
	}

	public void loadAd(AdRequest request) {
		if (_listener != null) {
			_listener.onAdFailedToLoad(new LoadAdError());
		}
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
		_listener = null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (_adSize == null) {
			setMeasuredDimension(0, 0);
			return;
		}
		setMeasuredDimension(resolveSize(_adSize.getWidthInPixels(getContext()), widthMeasureSpec),
				resolveSize(_adSize.getHeightInPixels(getContext()), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		_paint.setColor(0xFF3B3B43);
		canvas.drawRect(0, 0, getWidth(), getHeight(), _paint);
		_paint.setColor(0xFFF3B848);
		_paint.setTextSize(getHeight() / 2f);
		_paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText("Ad", getWidth() / 2f, getHeight() * 0.68f, _paint);
	}
}
