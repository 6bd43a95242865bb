// Stand-in for the map library's place: a labelled point drawn on the map.
package com.nutiteq.components;

public class Place {
	private final int id;
	private final PlaceLabel label;
	private final PlaceIcon icon;
	private final WgsPoint wgs;

	public Place(int id, PlaceLabel label, PlaceIcon icon, WgsPoint wgs) {
		this.id = id;
		this.label = label;
		this.icon = icon;
		this.wgs = wgs;
	}

	public PlaceLabel getLabel() {
		return label;
	}

	public PlaceIcon getIcon() {
		return icon;
	}

	public WgsPoint getWgs() {
		return wgs;
	}
}
