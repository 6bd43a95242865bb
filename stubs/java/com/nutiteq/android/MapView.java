// Stand-in for the map library's Android view: shows a map component and turns touches into pans and clicks.
package com.nutiteq.android;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.nutiteq.BasicMapComponent;

public class MapView extends View {
	private BasicMapComponent component;
	private float downX, downY, lastX, lastY;
	private boolean dragging;

	public MapView(Context context, BasicMapComponent component) {
		super(context);
		this.component = component;
		component.setView(this);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (component != null) component.resize(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (component != null) component.paint(canvas);
	}

	/** A drag beyond the click tolerance pans the map; a release within it is a click. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (component == null) return true;
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = x;
				downY = lastY = y;
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!dragging && Math.hypot(x - downX, y - downY) > component.getTouchClickTolerance())
					dragging = true;
				if (dragging) {
					int dx = (int) (x - lastX), dy = (int) (y - lastY);
					if (dx != 0 || dy != 0) {
						lastX += dx;
						lastY += dy;
						component.panMap(dx, dy);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				if (!dragging) component.click((int) x, (int) y);
				dragging = false;
				break;
		}
		return true;
	}

	/** Detaches the view from its component. */
	public void clean() {
		if (component != null) component.setView(null);
		component = null;
	}
}
