// Stand-in for the map library's file system access: only held by the map component.
package com.nutiteq.fs;

public class AndroidFileSystem {
}
