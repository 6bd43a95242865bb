// Stand-in for the map library's log: debug lines only after enableAll(), errors whenever a logger is set.
package com.nutiteq.log;

public class Log {
	private static volatile Logger logger;
	private static volatile boolean enabled;

	private Log() {
	}

	public static void setLogger(Logger l) {
		logger = l;
	}

	public static void enableAll() {
		enabled = true;
	}

	public static void debug(String message) {
		Logger l = logger;
		if (enabled && l != null) l.debug(message);
	}

	public static void error(String message, Throwable t) {
		Logger l = logger;
		if (l != null) l.error(message, t);
	}
}
