// Stand-in for the map library's image helper: called members only.
package com.nutiteq.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public class Utils {
	private Utils() {
	}

	/** Decodes an image from the class path; null when it is not there. */
	public static Bitmap createImage(String path) {
		InputStream in = Utils.class.getResourceAsStream(path);
		if (in == null) return null;
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			IOUtils.closeStream(in);
		}
	}
}
