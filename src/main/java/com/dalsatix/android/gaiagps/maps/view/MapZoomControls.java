/*
 * Builds a vertical pair of zoom buttons from a layout and passes click listeners and enabled
 * states on to each button.
 */
package com.dalsatix.android.gaiagps.maps.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.dalsatix.android.gaiagps.beta.R;

/**
 * The map's zoom in and zoom out buttons (layout zoom_controls).
 */
public class MapZoomControls extends LinearLayout {
	private final View mZoomIn;
	private final View mZoomOut;

	public MapZoomControls(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// With attachToRoot set to true, the buttons become children of this layout, which is why
		// findViewById can find them next; if the layout lacks either id, that field is null and
		// its setters throw.
		LayoutInflater.from(context).inflate(R.layout.zoom_controls, this, true);
		mZoomIn = findViewById(R.id.zoomIn);
		mZoomOut = findViewById(R.id.zoomOut);
	}

	public void setOnZoomInClickListener(View.OnClickListener listener) {
		mZoomIn.setOnClickListener(listener);
	}

	public void setOnZoomOutClickListener(View.OnClickListener listener) {
		mZoomOut.setOnClickListener(listener);
	}

	public void setIsZoomInEnabled(boolean enabled) {
		mZoomIn.setEnabled(enabled);
	}

	public void setIsZoomOutEnabled(boolean enabled) {
		mZoomOut.setEnabled(enabled);
	}
}
