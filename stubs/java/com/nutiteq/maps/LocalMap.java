// Stand-in for the map library's locally stored map interface.
package com.nutiteq.maps;

import java.io.IOException;

public interface LocalMap {
	byte[] getTileImageData(int pixelX, int pixelY, int zoom) throws IOException;
}
