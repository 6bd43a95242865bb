/*
 * Keeps one rectangle built from a finger drag and draws it over the map. onTouchEvent rebuilds
 * the rectangle on every move and tells the listener only on release. onDraw shades everything
 * outside the rectangle and outlines it. clearView and a new touch empty the rectangle, which
 * hides the overlay.
 */
package com.dalsatix.android.gaiagps.maps.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dalsatix.android.gaiagps.beta.R;

/**
 * Lets the user drag a rectangle over the map; the area outside it is shaded. The listener hears
 * of the rectangle when the drag ends.
 */
public class MapOverlayView extends View {

	public interface MapOverlayListener {
		void onRectSelected(Rect selectedRect);
	}

	/**
	 * Shared by the touch handler, which writes it, and onDraw and getSelectedRect, which read it;
	 * it is always kept within the view's bounds.
	 */
	private final Rect mSelectedRect = new Rect();
	private final Paint mShadePaint = new Paint();
	private final Paint mBorderPaint = new Paint();
	/**
	 * Where the finger went down; every later move or release spans the rectangle from this
	 * corner.
	 */
	private int mStartX;
	private int mStartY;
	private MapOverlayListener mListener;

	public MapOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mShadePaint.setColor(context.getResources().getColor(R.color.translucent_dark));
		mBorderPaint.setColor(context.getResources().getColor(R.color.translucent_light));
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(2);
	}

	public void setMapOverlayListener(MapOverlayListener listener) {
		mListener = listener;
	}

	/** A copy of the selection; empty when nothing is selected. */
	public Rect getSelectedRect() {
		return new Rect(mSelectedRect);
	}

	public void clearView() {
		mSelectedRect.setEmpty();
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mStartX = x;
				mStartY = y;
				// Emptying the rectangle here means a plain tap draws nothing until the finger
				// moves.
				mSelectedRect.setEmpty();
				break;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				// min and max keep left below right and top below bottom whatever way the finger
				// drags: a start at (100, 50) and a finger at (40, 80) give left 40, top 50, right
				// 100, bottom 80.
				mSelectedRect.set(Math.min(mStartX, x), Math.min(mStartY, y), Math.max(mStartX, x), Math.max(mStartY, y));
				// Clips the rectangle to the view, so a drag past an edge stops at that edge.
				mSelectedRect.intersect(0, 0, getWidth(), getHeight());
				if (event.getAction() == MotionEvent.ACTION_UP && mListener != null) {
					// The listener gets a copy, so it cannot change the rectangle this view draws.
					mListener.onRectSelected(getSelectedRect());
				}
				break;
		}
		invalidate();
		// Returning true claims the gesture, so this view keeps getting the move and up events.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mSelectedRect.isEmpty()) {
			return;
		}
		int width = getWidth();
		int height = getHeight();
		Rect r = mSelectedRect;
		// The top and bottom bands span the full width; the left and right bands cover only the
		// rows between them, so no area is shaded twice.
		canvas.drawRect(0, 0, width, r.top, mShadePaint);
		canvas.drawRect(0, r.bottom, width, height, mShadePaint);
		canvas.drawRect(0, r.top, r.left, r.bottom, mShadePaint);
		canvas.drawRect(r.right, r.top, width, r.bottom, mShadePaint);
		canvas.drawRect(r, mBorderPaint);
	}
}
