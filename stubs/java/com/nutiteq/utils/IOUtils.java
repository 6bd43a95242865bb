// Stand-in for the map library's stream helpers: called members only, no checked exceptions.
package com.nutiteq.utils;

import com.nutiteq.log.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class IOUtils {
	private IOUtils() {
	}

	public static void closeStream(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (IOException e) {
			Log.error("close failed", e);
		}
	}

	/** Reads the stream to its end and closes it; null when reading fails. */
	public static byte[] readFullyAndClose(InputStream in) {
		try {
			return in.readAllBytes();
		} catch (IOException e) {
			Log.error("read failed", e);
			return null;
		} finally {
			closeStream(in);
		}
	}
}
