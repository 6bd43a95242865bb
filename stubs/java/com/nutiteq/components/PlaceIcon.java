// Stand-in for the map library's place icon: an image drawn centred on its point.
package com.nutiteq.components;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class PlaceIcon {
	private final Bitmap image;

	public PlaceIcon(Bitmap image) {
		this.image = image;
	}

	public Bitmap getImage() {
		return image;
	}

	public void paint(Canvas canvas, int x, int y) {
		if (image != null)
			canvas.drawBitmap(image, x - image.getWidth() / 2, y - image.getHeight() / 2, null);
	}
}
