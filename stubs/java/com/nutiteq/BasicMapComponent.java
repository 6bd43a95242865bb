// Stand-in for the map library's map component: keeps the view's tiles, places and location marker.
package com.nutiteq;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.mgmaps.cache.ScreenCache;
import com.nutiteq.cache.Cache;
import com.nutiteq.components.MapPos;
import com.nutiteq.components.MapTile;
import com.nutiteq.components.Place;
import com.nutiteq.components.WgsPoint;
import com.nutiteq.components.ZoomRange;
import com.nutiteq.controls.AndroidKeysHandler;
import com.nutiteq.core.MappingCore;
import com.nutiteq.fs.AndroidFileSystem;
import com.nutiteq.listeners.MapListener;
import com.nutiteq.location.LocationMarker;
import com.nutiteq.location.LocationSource;
import com.nutiteq.log.Log;
import com.nutiteq.maps.GeoMap;
import com.nutiteq.task.TasksRunner;
import com.nutiteq.ui.DefaultZoomIndicator;
import com.nutiteq.ui.ThreadDrivenPanning;
import com.nutiteq.utils.IOUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Call from the main thread. The tiles covering the view live in screenCache.tiles: a tile the
 * network cache holds is decoded at once, a missing one is downloaded on the tasks runner's worker,
 * which then asks the view to redraw.
 */
public class BasicMapComponent {
	private final String licenceKey;
	private final String vendor;
	private final String appName;
	private TasksRunner taskRunner;
	private final ScreenCache screenCache = new ScreenCache();
	private final Set<MapTile> loading = Collections.synchronizedSet(new HashSet<MapTile>());
	private final List<Place> places = new ArrayList<Place>();
	private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private GeoMap map;
	private volatile Cache networkCache;
	private volatile View view;
	private MapListener mapListener;
	private LocationSource locationSource;
	private WgsPoint middle;
	private int zoom;
	private int width;
	private int height;
	private int touchClickTolerance;
	private boolean mapping;
	private ThreadDrivenPanning panningStrategy;
	private AndroidKeysHandler controlKeysHandler;
	private DefaultZoomIndicator zoomLevelIndicator;
	private AndroidFileSystem fileSystem;

	public BasicMapComponent(String licenceKey, String vendor, String appName, int width, int height,
			WgsPoint middle, int zoom) {
		this.licenceKey = licenceKey;
		this.vendor = vendor;
		this.appName = appName;
		this.width = width;
		this.height = height;
		this.middle = middle;
		this.zoom = zoom;
		taskRunner = MappingCore.getInstance().getTasksRunner();
		dotPaint.setColor(Color.RED);
	}

	public void setMap(GeoMap map) {
		this.map = map;
		taskRunner.cancel(this);
		loading.clear();
		screenCache.tiles = new MapTile[0];
		move(middle, zoom);
	}

	public void moveMap(WgsPoint wgs) {
		move(wgs, zoom);
	}

	public WgsPoint getMiddlePoint() {
		return middle;
	}

	public int getZoom() {
		return zoom;
	}

	public void setZoom(int zoom) {
		move(middle, zoom);
	}

	public void zoomIn() {
		move(middle, zoom + 1);
	}

	public void zoomOut() {
		move(middle, zoom - 1);
	}

	public ZoomRange getZoomRange() {
		return new ZoomRange(map.getMinZoom(), map.getMaxZoom());
	}

	/** Tiles still without an image are looked up again in the new cache. */
	public void setNetworkCache(Cache cache) {
		networkCache = cache;
		repaint();
	}

	/** Starts the shared worker; throws IllegalStateException when that worker has quit. */
	public void startMapping() {
		taskRunner.start();
		mapping = true;
		repaint();
	}

	/** Drops this component's pending downloads; the shared worker keeps running. */
	public void stopMapping() {
		mapping = false;
		taskRunner.cancel(this);
		loading.clear();
	}

	/** Loads again the tiles still without an image, then redraws. */
	public void repaint() {
		for (MapTile t : screenCache.tiles)
			if (!(t.imageData instanceof Bitmap) && !loading.contains(t)) load(t);
		update();
	}

	public void setMapListener(MapListener listener) {
		mapListener = listener;
	}

	public MapListener getMapListener() {
		return mapListener;
	}

	/** Starts the source and links its marker to this component. */
	public void setLocationSource(LocationSource source) {
		removeLocationSource();
		locationSource = source;
		source.start();
		LocationMarker marker = source.getLocationMarker();
		if (marker != null) marker.setMapComponent(this);
		redraw();
	}

	/** Unlinks the source's marker; the source itself keeps running. */
	public void removeLocationSource() {
		if (locationSource == null) return;
		LocationMarker marker = locationSource.getLocationMarker();
		if (marker != null) marker.setMapComponent(null);
		locationSource = null;
		redraw();
	}

	public void addPlace(Place place) {
		places.add(place);
		redraw();
	}

	public void setPanningStrategy(ThreadDrivenPanning panningStrategy) {
		this.panningStrategy = panningStrategy;
	}

	public void setControlKeysHandler(AndroidKeysHandler controlKeysHandler) {
		this.controlKeysHandler = controlKeysHandler;
	}

	public void setZoomLevelIndicator(DefaultZoomIndicator zoomLevelIndicator) {
		this.zoomLevelIndicator = zoomLevelIndicator;
	}

	public void setFileSystem(AndroidFileSystem fileSystem) {
		this.fileSystem = fileSystem;
	}

	public void setTouchClickTolerance(int pixels) {
		touchClickTolerance = pixels;
	}

	// ---- used by MapView and LocationMarker ----

	public int getTouchClickTolerance() {
		return touchClickTolerance;
	}

	/** The view asked to redraw when tiles arrive (null detaches). */
	public void setView(View view) {
		this.view = view;
	}

	public void resize(int width, int height) {
		this.width = width;
		this.height = height;
		update();
	}

	/** Asks the view to redraw; safe from any thread. */
	public void redraw() {
		View v = view;
		if (v != null) v.postInvalidate();
	}

	/** Moves the map contents by dx,dy screen pixels. */
	public void panMap(int dx, int dy) {
		if (map == null) return;
		MapPos c = map.wgsToMapPos(middle.toInternalWgs(), zoom);
		int max = (map.getTileSize() << zoom) - 1;
		int x = Math.max(0, Math.min(max, c.getX() - dx));
		int y = Math.max(0, Math.min(max, c.getY() - dy));
		move(map.mapPosToWgs(new MapPos(x, y, zoom)).toWgsPoint(), zoom);
	}

	/** Reports a click at view point x,y to the map listener. */
	public void click(int x, int y) {
		if (map == null || mapListener == null) return;
		MapPos o = origin();
		mapListener.mapClicked(map.mapPosToWgs(new MapPos(o.getX() + x, o.getY() + y, zoom)).toWgsPoint());
	}

	/** Draws the screen tiles, the places and the location marker. */
	public void paint(Canvas canvas) {
		canvas.drawColor(Color.LTGRAY);
		if (map == null) return;
		MapPos o = origin();
		int ts = map.getTileSize();
		for (MapTile t : screenCache.tiles) {
			Object image = t.imageData;
			if (image instanceof Bitmap)
				canvas.drawBitmap((Bitmap) image, t.x * ts - o.getX(), t.y * ts - o.getY(), null);
		}
		for (Place p : places) {
			MapPos pos = map.wgsToMapPos(p.getWgs().toInternalWgs(), zoom);
			int x = pos.getX() - o.getX(), y = pos.getY() - o.getY();
			if (p.getIcon() != null) p.getIcon().paint(canvas, x, y);
			else canvas.drawCircle(x, y, 5, dotPaint);
		}
		LocationMarker marker = locationSource == null ? null : locationSource.getLocationMarker();
		if (marker != null && marker.getLocation() != null) {
			MapPos pos = map.wgsToMapPos(marker.getLocation().toInternalWgs(), zoom);
			marker.paint(canvas, pos.getX() - o.getX(), pos.getY() - o.getY());
		}
	}

	// ---- internals ----

	private void move(WgsPoint wgs, int newZoom) {
		if (map != null) newZoom = Math.max(map.getMinZoom(), Math.min(map.getMaxZoom(), newZoom));
		boolean changed = newZoom != zoom || wgs.getLon() != middle.getLon() || wgs.getLat() != middle.getLat();
		middle = wgs;
		zoom = newZoom;
		update();
		if (changed && mapListener != null) mapListener.mapMoved();
	}

	/** Map pixel at the view's top-left corner. */
	private MapPos origin() {
		MapPos c = map.wgsToMapPos(middle.toInternalWgs(), zoom);
		return new MapPos(c.getX() - width / 2, c.getY() - height / 2, zoom);
	}

	/** Rebuilds the tiles covering the view, keeping those already there, and loads the new ones. */
	private void update() {
		if (map == null) return;
		int ts = map.getTileSize(), last = (1 << zoom) - 1;
		MapPos o = origin();
		Map<String, MapTile> old = new HashMap<String, MapTile>();
		for (MapTile t : screenCache.tiles) old.put(t.key, t);
		List<MapTile> tiles = new ArrayList<MapTile>(), fresh = new ArrayList<MapTile>();
		int x0 = Math.max(0, Math.floorDiv(o.getX(), ts)), x1 = Math.min(last, Math.floorDiv(o.getX() + width - 1, ts));
		int y0 = Math.max(0, Math.floorDiv(o.getY(), ts)), y1 = Math.min(last, Math.floorDiv(o.getY() + height - 1, ts));
		for (int ty = y0; ty <= y1; ty++) {
			for (int tx = x0; tx <= x1; tx++) {
				String key = map.buildPath(tx * ts, ty * ts, zoom);
				MapTile t = old.get(key);
				if (t == null) fresh.add(t = new MapTile(tx, ty, zoom, key));
				tiles.add(t);
			}
		}
		screenCache.tiles = tiles.toArray(new MapTile[0]);
		for (MapTile t : fresh) load(t);
		redraw();
	}

	/** Decodes the tile from the network cache, or queues its download while mapping. */
	private void load(final MapTile tile) {
		Cache cache = networkCache;
		byte[] data = cache == null ? null : cache.get(tile.key);
		if (data != null) {
			tile.imageData = BitmapFactory.decodeByteArray(data, 0, data.length);
			return;
		}
		if (!mapping) return;
		loading.add(tile);
		taskRunner.enqueue(this, new Runnable() {
			public void run() {
				try {
					if (onScreen(tile)) download(tile);
				} finally {
					loading.remove(tile);
				}
			}
		});
	}

	private boolean onScreen(MapTile tile) {
		for (MapTile t : screenCache.tiles) if (t == tile) return true;
		return false;
	}

	/** Worker thread: fetches the tile URL, caches the bytes and shows the image. */
	private void download(MapTile tile) {
		try {
			byte[] data;
			HttpURLConnection c = (HttpURLConnection) new URL(tile.key).openConnection();
			try {
				c.setConnectTimeout(5000);
				c.setReadTimeout(5000);
				int status = c.getResponseCode();
				if (status != HttpURLConnection.HTTP_OK) {
					Log.debug("tile " + tile.key + ": HTTP " + status);
					return;
				}
				data = IOUtils.readFullyAndClose(c.getInputStream());
			} finally {
				c.disconnect();
			}
			if (data == null) return;
			Cache cache = networkCache;
			if (cache != null) cache.cache(tile.key, data, 2);
			tile.imageData = BitmapFactory.decodeByteArray(data, 0, data.length);
			redraw();
		} catch (Exception e) {
			Log.error("tile " + tile.key + " failed", e);
		}
	}
}
