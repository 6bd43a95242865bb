// Stand-in for the map library's copyright text: only held by the projection.
package com.nutiteq.ui;

public class StringCopyright {
	private final String text;

	public StringCopyright(String text) {
		this.text = text;
	}
}
