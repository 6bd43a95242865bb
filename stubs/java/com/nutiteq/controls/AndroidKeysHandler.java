// Stand-in for the map library's key handler: only held by the map component.
package com.nutiteq.controls;

public class AndroidKeysHandler {
}
