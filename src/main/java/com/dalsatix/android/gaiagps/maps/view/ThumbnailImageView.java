/*
 * Shows a bitmap unscaled in an ImageView and moves it through one translation matrix. Finger
 * drags add to that matrix, and moveToCenter replaces it with a centring offset. setThumbnailImage
 * recycles the previous bitmap before showing the new one.
 */
package com.dalsatix.android.gaiagps.maps.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows a saved map's thumbnail at full size; the user drags it around.
 */
public class ThumbnailImageView extends ImageView {
	/**
	 * Holds the running translation; drags add to it, and only moveToCenter resets it.
	 */
	private final Matrix mMatrix = new Matrix();
	private Bitmap mBitmap;
	private float mLastX;
	private float mLastY;

	public ThumbnailImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The MATRIX scale type makes the ImageView draw with mMatrix, so the bitmap keeps its own
		// size.
		setScaleType(ScaleType.MATRIX);
	}

	public void setThumbnailImage(Context context, Bitmap bitmap) {
		// The old bitmap is recycled before the new one is taken.
		cleanThumbnailBitmap();
		mBitmap = bitmap;
		setImageBitmap(bitmap);
	}

	/** Places the middle of the thumbnail in the middle of the view. */
	public void moveToCenter() {
		if (mBitmap != null) {
			// Sets rather than adds, so earlier drags are dropped. A 480-pixel-wide view with a
			// 640-pixel-wide bitmap gives an x offset of -80, with 80 pixels hidden on each side.
			// It needs a laid-out view, because width and height are 0 before layout.
			mMatrix.setTranslate((getWidth() - mBitmap.getWidth()) / 2f, (getHeight() - mBitmap.getHeight()) / 2f);
			setImageMatrix(mMatrix);
		}
	}

	/** Recycles the bitmap; the view shows nothing until a new one is set. */
	public void cleanThumbnailBitmap() {
		if (mBitmap != null) {
			setImageDrawable(null);
			mBitmap.recycle();
			mBitmap = null;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mLastX = event.getX();
				mLastY = event.getY();
				return true;
			case MotionEvent.ACTION_MOVE:
				// Moves by the distance since the last event, so the image follows the finger
				// without jumping.
				mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
				setImageMatrix(mMatrix);
				mLastX = event.getX();
				mLastY = event.getY();
				return true;
		}
		// Other actions, such as the finger going up, go to the ImageView.
		return super.onTouchEvent(event);
	}
}
