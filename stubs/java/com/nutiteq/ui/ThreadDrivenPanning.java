// Stand-in for the map library's panning strategy: only held by the map component.
package com.nutiteq.ui;

public class ThreadDrivenPanning {
}
