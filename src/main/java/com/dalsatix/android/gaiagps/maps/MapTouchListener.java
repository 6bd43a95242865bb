package com.dalsatix.android.gaiagps.maps;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.nutiteq.BasicMapComponent;
import com.nutiteq.components.WgsPoint;
import com.nutiteq.components.ZoomRange;
import com.dalsatix.android.gaiagps.beta.R;
import com.dalsatix.android.gaiagps.util.ApplicationGlobals;
import com.dalsatix.android.gaiagps.util.UIUtils;
import com.dalsatix.android.gaiagps.util.apachecommon.MethodUtils;

class MapTouchListener implements View.OnTouchListener {
	
	private class TouchHandler extends Handler {
		
		private static final int MESSAGE_TAP_TIMEOUT = 0;
		private static final int MESSAGE_ZOOM_TIMEOUT = 1;
		private static final int MESSAGE_TRACKING_OFF = 2;

		private WgsPoint mLastClickedPoint;

		@Override
		public void handleMessage(final Message msg) {
			MapActivity mapActivity = mMapActivity;
			BasicMapComponent mapComponent = mapActivity.getMapComponent();
			
			switch(msg.what) {
				case MESSAGE_ZOOM_TIMEOUT:
					mapActivity.setZoomControlsVisible(false);
					mapActivity.hidePanelHandles();
					removeMessages(MESSAGE_ZOOM_TIMEOUT);
					break;
				case MESSAGE_TRACKING_OFF:
					mapActivity.setTrackingOff();
					break;
				case MESSAGE_TAP_TIMEOUT:
					// mapMoved clears the point, so taps after a pan do not zoom until mapClicked
					// records a new point.
					if(mapComponent != null && mLastClickedPoint != null) {
					// A single tap does nothing, a double tap zooms in one level at the point and
					// a triple tap zooms out. At the zoom limit a toast is shown instead.
					switch(mMode) {
						case MODE_TAP_ONE:
							break;
						case MODE_TAP_DOUBLE: // double tap
							 ZoomRange zoomRange = mapComponent.getZoomRange();
							 int zoomLevel = mapComponent.getZoom();
							 
							 if(zoomRange.getMaxZoom() != zoomLevel) {
								 mapActivity.zoomInToPoint(mLastClickedPoint, 1);
							 } else {
								 UIUtils.showDefaultToast(mapActivity.getBaseContext(), R.string.toast_max_zoom, true);
							 }
							 break;
						case MODE_TAP_TRIPLE:
							 zoomRange = mapComponent.getZoomRange();
							 zoomLevel = mapComponent.getZoom();
							 
							 if(zoomRange.getMinZoom() != zoomLevel) {
								 mapActivity.zoomOutToPoint(mLastClickedPoint, 1);
							 } else {
								 UIUtils.showDefaultToast(mapActivity.getBaseContext(), R.string.toast_min_zoom, true);
							 }
							 break;
						 }
					  }
					 break;
			}
			
			// Every message resets the tap count, including a zoom or tracking timeout arriving
			// between taps.
			mMode = MODE_DEFAULT;
		}
		
		public void setLastClickedPoint(final WgsPoint wgsPoint) {
			mLastClickedPoint = wgsPoint;
		}
		
	}
	
	// Keeps track of the number of times user has tapped.
	private static final int MODE_DEFAULT = 0;
	private static final int MODE_TAP_ONE = 1;
	private static final int MODE_TAP_DOUBLE = 2;
	private static final int MODE_TAP_TRIPLE = 3;
	
	/**
	 * "Tap timeout is the time that must elapse between successive taps. Multiple successive taps increases the number
	 * of taps, that is, double tap is tap count of 2, triple tap is tap count of 3, etc."
	 */
	private static final int TAP_TIMEOUT = 350;
	
	// Multitouch variables
	private static final int ACTION_POINTER_DOWN = 5;
	private static final int ACTION_POINTER_UP = 6;
	private static final int MODE_MULTITOUCH_DEFAULT = 0;
	private static final int MODE_MULTITOUCH_DRAG = 1;
	private static final int MODE_MULTITOUCH_ZOOM = 2;
	private static final int ACTION_MASK = 255;
	
	private static final double ZOOM_SENSITIVITY = 1.3;
	private static final double ZOOM_LOG_BASE_INV = 1 / Math.log(1.5384615384615383);
	
	private float mLastX;
	private float mLastY;
	private int mMode;
	
	private TouchHandler mTouchHandler;
	private MapActivity mMapActivity;
	private long mZoomTimeout;
		
	// Multitouch variables
	private int mMultiTouchMode = MODE_MULTITOUCH_DEFAULT;
	private Matrix mSavedMatrix;
	private PointF mStartPoint;
	private PointF mMiddlePoint;
	private float mOldDistance;
	private Matrix mMatrix;
	private boolean mSupportMultiTouch;
	
	

	MapTouchListener(final MapActivity mapActivity) {
		mZoomTimeout = ViewConfiguration.getZoomControlsTimeout();
		mMode = MODE_DEFAULT;		
		mMapActivity = mapActivity;
		mTouchHandler = new TouchHandler();
		
		// Multitouch initializations
		mMatrix = new Matrix();
		mSavedMatrix = new Matrix();
		mStartPoint = new PointF();
		mMiddlePoint = new PointF();
	    mOldDistance = 1f;
	    // Multitouch needs API level 7 or higher. On lower levels onTouch always returns false.
	    mSupportMultiTouch = ApplicationGlobals.sSDKVersion >= 7;
		mMatrix.setTranslate(1, 1);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		MapActivity mapActivity = mMapActivity;
		TouchHandler touchHandler = mTouchHandler;

		// Handle taps, zoom controls, and panning
		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mLastX = event.getX();
				mLastY = event.getY();
				mapActivity.setZoomControlsVisible(true);
				mapActivity.showHidePanelHandles(); 
				break;
			case MotionEvent.ACTION_MOVE:
				float x = event.getX();
				float y = event.getY();
				
				float xDiff = Math.abs(x - mLastX);
				float yDiff = Math.abs(y - mLastY);
				
				// Motion under 3 px on both axes is ignored, and the reference point is not
				// updated then. Slow drift adds up until one axis exceeds 2 px. Each larger move
				// while tracking queues another tracking-off message, TAP_TIMEOUT later.
				if(xDiff > 2 || yDiff > 2) {
					if(mapActivity.isTrackMyLocation()) {
						touchHandler.sendMessageDelayed(touchHandler.obtainMessage(TouchHandler.MESSAGE_TRACKING_OFF), TAP_TIMEOUT);
					}
					mLastX = event.getX();
					mLastY = event.getY();
				}
				break;
			case MotionEvent.ACTION_UP:	
				touchHandler.removeMessages(TouchHandler.MESSAGE_TAP_TIMEOUT);
				touchHandler.removeMessages(TouchHandler.MESSAGE_ZOOM_TIMEOUT);
				
				switch(mMode) {
					case MODE_DEFAULT:
						mMode = MODE_TAP_ONE;
						break;
					case MODE_TAP_ONE:
						mMode = MODE_TAP_DOUBLE;
						break;
					case MODE_TAP_DOUBLE:
						mMode = MODE_TAP_TRIPLE;
						break;
					// A fourth quick tap wraps back to default. The timeout then matches no tap
					// case and does nothing.
					case MODE_TAP_TRIPLE:
						mMode = MODE_DEFAULT;
						break;
				}
				
				// Each tap re-arms the 350 ms window, and the earlier pending timeout was removed
				// above. So taps keep counting while each one lands within 350 ms of the last.
				touchHandler.sendMessageDelayed(touchHandler.obtainMessage(TouchHandler.MESSAGE_TAP_TIMEOUT), TAP_TIMEOUT);
				touchHandler.sendMessageDelayed(touchHandler.obtainMessage(TouchHandler.MESSAGE_ZOOM_TIMEOUT), mZoomTimeout);
				
				break;
			case MotionEvent.ACTION_CANCEL:
				mapActivity.setZoomControlsVisible(false);
				mapActivity.hidePanelHandles();
				touchHandler.removeMessages(TouchHandler.MESSAGE_ZOOM_TIMEOUT);
				break;
		} // switch
		
		return mSupportMultiTouch ? handleMultiTouch(event) : false;
	}
	
	
	public void mapClicked(final WgsPoint wgsPoint) {
		mTouchHandler.setLastClickedPoint(wgsPoint);
	}
	
	public void mapMoved() {
		mTouchHandler.setLastClickedPoint(null);
	}



	/**
	 * Handles multitouch pinch-to-zoom and drag by having the map "follow" the user's finger.
	 * 
	 * @param event Motion event
	 * @return Returns {@code false} if touch event was not handled by multitouch.
	 */
	private boolean handleMultiTouch(MotionEvent event){
		
		WrapMotionEvent wrapMotionEvent = new WrapMotionEvent(event);
		
	    // The mask removes the pointer index bits, so a second finger going down or up matches
	    // here whichever pointer it is.
	    switch (event.getAction() & ACTION_MASK ) {
	    case MotionEvent.ACTION_DOWN:
	        mSavedMatrix.set(mMatrix);
	        mStartPoint.set(wrapMotionEvent.getX(), wrapMotionEvent.getY());
	        mMultiTouchMode = MODE_MULTITOUCH_DRAG;
	        break;
	        
	    case MotionEvent.ACTION_UP:
	        mMultiTouchMode = MODE_MULTITOUCH_DEFAULT;
	        break;
	        
	    case MotionEvent.ACTION_POINTER_DOWN:
	    	// Only start zooming when the fingers are far enough apart.
	        mOldDistance = spacing(wrapMotionEvent);
	        // Zoom mode needs the fingers more than 10 px apart. This also keeps mOldDistance away
	        // from zero, since the scale below divides by it.
	        if (mOldDistance > 10f) {
	            mSavedMatrix.set(mMatrix);
	            midPoint(mMiddlePoint, wrapMotionEvent); // Midpoint between two fingers
	            mMultiTouchMode = MODE_MULTITOUCH_ZOOM;
	            return true;
	        }
	        break;
	    
	    case MotionEvent.ACTION_MOVE:
	        if (mMultiTouchMode == MODE_MULTITOUCH_DRAG) {
	            mMatrix.set(mSavedMatrix);
	            mMatrix.postTranslate(wrapMotionEvent.getX() - mStartPoint.x, wrapMotionEvent.getY() - mStartPoint.y); // Create the transformation in the matrix of points
	        }
	        
	        // Pinch-to-zoom
	        else if (mMultiTouchMode == MODE_MULTITOUCH_ZOOM) {
	            float newDistance = spacing(wrapMotionEvent);
	            if (newDistance > 10f) {
	                mMatrix.set(mSavedMatrix);
	                // The scale is relative to the spacing when the second finger went down.
	                // Example: 100 px growing to 150 px gives 1.5.
	                float scale = (newDistance / mOldDistance);
	                mMatrix.postScale(scale, scale, mMiddlePoint.x, mMiddlePoint.y);
	            }   
	            return true;
	        }
	        break;
	        
	    case MotionEvent.ACTION_POINTER_UP:
	    	mMultiTouchMode = MODE_MULTITOUCH_DEFAULT;
	    	float[] oldValues = new float[9];
	    	mSavedMatrix.getValues(oldValues);
	    	float oldScaleFactorX = oldValues[Matrix.MSCALE_X];
	    	float[] newValues = new float[9];
	    	mMatrix.getValues(newValues);
	    	float newScaleFactorX = newValues[Matrix.MSCALE_X];
	    	
	    	// The sign of the horizontal scale difference decides the zoom direction.
	    	float scaleFactorDiff = newScaleFactorX - oldScaleFactorX;
	    	
	    	// Only the sign of the scale change counts. Each pinch zooms exactly one level,
	    	// however large it was. A zero change zooms out. scaleFactor is only logged.
	    	int scaleFactor = (int) Math.abs(scaleFactorDiff);
	    	
	    	if(scaleFactor == 0) {
	    		scaleFactor = 1;
	    	}
	    	
	    	// Zoom one level in or out.
	    	MapActivity mapActivity = mMapActivity;
	    	if(scaleFactorDiff > 0) {
	    		mapActivity.zoomIn(1);
	    	}
	    	else {
	    		mapActivity.zoomOut(1);
	    	}
	    	
	    	if(ApplicationGlobals.sLogV) {
				// DDMS log
				Log.v("GaiaGPS", "Multitouch: scaleDiff X = " + scaleFactorDiff);
				Log.v("GaiaGPS", "Multitouch: scaleFactor = " + scaleFactor);
			}
	    	return true;
	    }
	    
	    return false;
	 }
	
	 /**
	  * Determine the space between the first two fingers
	  */
	 private float spacing(WrapMotionEvent event) {
	    // If reflection fails, both coordinates read 0, so spacing is 0 and zoom mode never
	    // starts.
	    float x = event.getX(0) - event.getX(1);
	    float y = event.getY(0) - event.getY(1);
	    return FloatMath.sqrt(x * x + y * y);
	 }
	
	 /**
	  * Calculate the mid point of the first two fingers
	  */
	 private void midPoint(PointF point, WrapMotionEvent event) {
	     float x = event.getX(0) + event.getX(1);
	     float y = event.getY(0) + event.getY(1);
	     point.set(x / 2, y / 2);
	 }
	 
	 
	 /**
	  * Wrapper class for motionEvent, abstracting the differences between the Android 2.1 and 1.x/1.6 versions using reflection.
	  * If detection of version is Android 2.1 level, getX() and getY() with extra index for secondary pointer works.
	  * If detection is of 1.x or 1.6, getX() and getY() works only with index 0, i.e. the first pointer, ignoring other pointers. 
	  *
	  */
	 private class WrapMotionEvent {
	     protected MotionEvent event;

	     protected WrapMotionEvent(MotionEvent event) {
	         this.event = event;
	     }
	     
	     public int getAction() {
	    	 // This seems OK for Donut as well
	         return event.getAction();
	     }

	     public float getX() {
	         // This seems OK for Donut as well
	         return event.getX();
	     }

	     public float getX(int pointerIndex) {
	         float x;
			try {
				// Pointer indexes are read by reflection. Any failure yields 0 instead of
				// throwing.
				x = (Float) MethodUtils.invokeMethod(event, "getX", new Object[] {Integer.valueOf(pointerIndex)});
			} catch (Exception e) {
				x = 0f;
			}
	         return x;
	     }

	     public float getY() {
	         // This seems OK for Donut as well
	         return event.getY();
	     }

	     public float getY(int pointerIndex) {
	         float y;
			try {
				y = (Float) MethodUtils.invokeMethod(event, "getY", new Object[] {Integer.valueOf(pointerIndex)});
			} catch (Exception e) {
				y = 0f;
			}
	         return y;
	     }
	     
	     public int getPointerCount() {
	    	 int pointerCount;
			try {
				// With no multi-pointer API available, one pointer is assumed.
				pointerCount = (Integer) MethodUtils.invokeMethod(event, "getPointerCount", null);
			} catch (Exception e) {
				pointerCount = 1;
			}
	    	 return pointerCount;
	     }

	     public int getPointerId(int pointerIndex) {
	         int pointerId;
			try {
				pointerId = (Integer) MethodUtils.invokeMethod(event, "getPointerId", new Object[] {Integer.valueOf(pointerIndex)});
			} catch (Exception e) {
				pointerId = 1;
			}
	         return pointerId;
	     }

	     private void verifyPointerIndex(int pointerIndex) {
	         if (pointerIndex > 0) {
	             throw new IllegalArgumentException("Invalid pointer index for Donut/Cupcake");
	         }
	     }

	 }	
	
}
