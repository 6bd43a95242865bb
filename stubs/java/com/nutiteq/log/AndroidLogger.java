// Stand-in for the map library's logger that writes to android.util.Log under a tag.
package com.nutiteq.log;

public class AndroidLogger implements Logger {
	private final String tag;

	public AndroidLogger(String tag) {
		this.tag = tag;
	}

	public void debug(String message) {
		android.util.Log.d(tag, message);
	}

	public void error(String message, Throwable t) {
		android.util.Log.e(tag, message, t);
	}
}
