// Stand-in for the map library's logger interface.
package com.nutiteq.log;

public interface Logger {
	void debug(String message);

	void error(String message, Throwable t);
}
