// Stand-in for the map library's place label.
package com.nutiteq.components;

public class PlaceLabel {
	private final String label;

	public PlaceLabel(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
