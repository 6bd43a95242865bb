/*
 * Static helpers for saved maps. They build folder paths on external storage, draw and write
 * thumbnail images, and read map download rows and their per-zoom tile ranges from the download
 * content provider. Rows become MapDownloadInfo and MapDownloadParamInfo objects, and a separate
 * helper deletes a saved map's files, row and per-map database. The tile thumbnail takes a
 * download record, composites its cached tiles, and writes the result through saveImage into the
 * folder from getSavedMapsDestinationDir. A paint and a rectangle are created lazily, kept in
 * static fields and shared by every call, and every cursor opened here is closed in a finally
 * block.
 */
package com.dalsatix.android.gaiagps.maps.util;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.dalsatix.android.gaiagps.maps.MapSource;
import com.dalsatix.android.gaiagps.maps.download.MapDownloadInfo;
import com.dalsatix.android.gaiagps.maps.download.MapDownloadParamInfo;
import com.dalsatix.android.gaiagps.maps.download.MapDownloadProvider;
import com.dalsatix.android.gaiagps.maps.download.util.MapDownloadConstants;
import com.dalsatix.android.gaiagps.util.ApplicationConstants;
import com.dalsatix.android.gaiagps.util.ApplicationGlobals;
import com.dalsatix.android.gaiagps.util.ApplicationUtils;
import com.dalsatix.android.gaiagps.util.ExceptionHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MapUtils {

    /**
     * Lazily built by getPaint and shared by both thumbnail methods; once created it is never
     * replaced.
     */
    private static Paint sPaint;
    /**
     * Scratch rectangle reused by the view-based saveMapThumbnail, first as the crop target and
     * then as the border, so its contents are only meaningful within one call.
     */
    private static Rect sRect;
    
	/**
	 * Picks one of two literal keys by the pro-version flag in ApplicationGlobals.
	 */
	public static String getCloudMadeLicenseKey() {
	    String result = ApplicationGlobals.sProVersion ? "YOUR_CLOUDMADE_API_KEY" 
	                                                   : "YOUR_CLOUDMADE_API_KEY";
		return result;  
	}
	
	/**
	 * Makes sure a directory exists at the given path: a plain file with that name is deleted
	 * first, then mkdirs creates the directory and any missing parents. It throws only when mkdirs
	 * reports failure; an existing directory is left as is.
	 */
	public static void initDir(String directory) throws Exception {
        File file =  new File(directory);
        if (file.exists()) {
            if (!file.isDirectory()) { 
                file.delete();
            }
        }
            
        if (!file.exists()) { 
            boolean result = file.mkdirs();
            
            if (!result) { 
                throw new RuntimeException("unable to create dir " + directory);
            }
            
            if (ApplicationGlobals.sLogV) {
                Log.v("GaiaGPS", "created dir " + directory);
            }
        }
    }
	
	/**
	 * Treats the rectangle as inclusive tile indices on both edges, hence the +1; for left 2,
	 * right 4, top 10, bottom 11 the count is 3 * 2 = 6.
	 */
	public static int getTotalTileCount(Rect rect) {
	    return (rect.right + 1 - rect.left) * (rect.bottom + 1 - rect.top);
	}
	
	/**
	 * The format must hold one %s, which receives the current time as month-day-two-digit-year and
	 * a 12-hour clock with an AM/PM marker, in the default locale.
	 */
	public static String getSavedMapTitleHint(String format) {
	    SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yy hh:mm:ss a");
	    return String.format(format, sdf.format(new Date()));
	}
	
    /**
     * The format takes two %s values; each coordinate is printed with exactly five decimals, so
     * 37.1234567 becomes "37.12346" and 5 becomes "5.00000".
     */
    public static String getSavedMapDescription(String format, double latitude, double longitude) {
        DecimalFormat df = new DecimalFormat("#0.00000");
        return String.format(format, df.format(latitude), df.format(longitude));
    }
    
    /**
     * Gives only month and day, as "MM/dd", from a millisecond timestamp in the default time zone.
     */
    public static String getSavedMapCreatedTime(long aTime) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd");
        return sdf.format(new Date(aTime));
    }
	
	/**
	 * Returns the absolute external storage path joined with "GaiaGPS", or null when no external
	 * storage directory is returned; the folder itself is not created here.
	 */
	public static String getSDCardDestinationDir() {
	    String result = null;
	    File sdCard = Environment.getExternalStorageDirectory();
	    if (sdCard != null) {
	        result = sdCard.getAbsolutePath() + ApplicationConstants.FILE_SEPARATOR + "GaiaGPS";
	    }
		return result;
	}
	
	/**
	 * Builds external storage/GaiaGPS/SavedMaps/ followed by the title after
	 * ApplicationUtils.cleanFileName. It returns null when there is no external storage, and it
	 * does not create the folder.
	 */
	public static String getSavedMapsDestinationDir(String title) {
	    String result = null;
	    
	    String headerDirectory = getSDCardDestinationDir();
	    
	    if (headerDirectory != null) {
	        String headerSubdir = "SavedMaps";
	        String path = headerDirectory + ApplicationConstants.FILE_SEPARATOR + headerSubdir + ApplicationConstants.FILE_SEPARATOR;
	        String titleCleaned = ApplicationUtils.cleanFileName(title);
	        result = path + titleCleaned;
	    }
	    
	    return result;
	}

    /**
     * Draws the whole view into a screen-sized RGB_565 bitmap, then copies only contentRect into a
     * bitmap of that size. A gray border is added and the result is written as thumbnail.png in
     * destinationDir.
     */
    public static void saveMapThumbnail(String destinationDir, Rect contentRect, View mapView) {
        Bitmap screenBitmap = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.RGB_565);
        Canvas screenCanvas = new Canvas(screenBitmap);
        mapView.draw(screenCanvas);
        
        // Width and height come straight from the edges, so a content rect of (10, 20, 110, 100)
        // yields a 100 by 80 thumbnail.
        int destWidth = contentRect.right - contentRect.left;
        int destHeight = contentRect.bottom - contentRect.top;
        
        if (sRect == null) {
            sRect = new Rect();
        }
        
        // First use of sRect: the full destination area, so drawBitmap scales contentRect onto it
        // one-to-one.
        sRect.set(0, 0, destWidth, destHeight);
        
        Paint paint = getPaint();
        
        Bitmap destBitmap = Bitmap.createBitmap(destWidth, destHeight, Bitmap.Config.ARGB_4444);
        Canvas destCanvas = new Canvas(destBitmap);
        destCanvas.drawBitmap(screenBitmap, contentRect, sRect, null);
        // Second use of sRect: inset by one pixel so the stroked border stays inside the bitmap;
        // for 100 by 80 it is (1, 1, 99, 79).
        sRect.set(1, 1, destWidth - 1, destHeight - 1);
        destCanvas.drawRect(sRect, paint);
        
        File file = new File(destinationDir, "thumbnail.png");
        saveImage(destBitmap, file);
        
        // Both bitmaps are recycled only after saveImage has finished writing destBitmap.
        screenBitmap.recycle();
        destBitmap.recycle();
    }
	
	/**
	 * Builds a thumbnail from the downloaded tiles at the record's own map zoom, laid out as a
	 * grid of full-size tiles. The image is written to the saved-maps folder for the record's
	 * title. Any exception goes to ExceptionHandler, and the cache is deinitialized on every exit,
	 * including a cache the caller passed in.
	 */
	public static void saveMapThumbnail(Context context, MapDownloadInfo mapDownloadInfo, FastAndroidFileSystemCache fastFileCache) {
	    try {
	        Log.d("GaiaGPS", "creatng final thumbnail image.");
	        
            int mapZoom = mapDownloadInfo.mMapZoom;
            MapDownloadParamInfo mapDownloadParamInfo = mapDownloadInfo.getParamInfo(mapZoom);
            // Without the tile range for mMapZoom there is nothing to draw; the finally block
            // still deinitializes any cache passed in.
            if (mapDownloadParamInfo == null) {
                Log.e("GaiaGPS", "failed to create thumbnail image. Param info obj is null.");
                return;
            }
            
            // No cache was supplied, so one is opened over the map's destination folder, keyed by
            // the map id as a string, and it must be initialized before any lookup.
            if (fastFileCache == null) {
                fastFileCache = new FastAndroidFileSystemCache(context, Integer.toString(mapDownloadInfo.mId), new File(mapDownloadInfo.mDestinationPath), mapDownloadInfo.getTotalFileCount() * 1024 * 1024, true);
                fastFileCache.initialize();
            }
            
            // Tile ranges are inclusive, so start X 10 and end X 12 give 3 columns; with 256-pixel
            // tiles the image becomes 768 pixels wide.
            int horizontalTileCount = mapDownloadParamInfo.mEndX - mapDownloadParamInfo.mStartX + 1;
            int verticalTileCount = mapDownloadParamInfo.mEndY - mapDownloadParamInfo.mStartY + 1;
            
            MapSource mapSource = MapSourceFactory.getMapSource(mapDownloadInfo.mSourceType);

            int destWidth = horizontalTileCount * mapSource.getTileSize();
            int destHeight = verticalTileCount * mapSource.getTileSize();
            
            WindowManager w = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            Display d = w.getDefaultDisplay();
            int orientation = context.getResources().getConfiguration().orientation;
            
            int displayScaleWidth = 0;
            
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                displayScaleWidth = d.getWidth();
            } else {
                displayScaleWidth = d.getHeight();
            }
            
            int scaledWidth = (displayScaleWidth * destWidth) / destHeight;
            
            if (destWidth > displayScaleWidth) {
                // scaled-down size; the thumbnail keeps the full size
                int scaledDestWidth = (destWidth * 90) / 100;
                int scaledDestHeight = (destHeight * 90) / 100;
            }
            
            // Because destWidth is a whole multiple of the column count, each cell is exactly one
            // tile size wide and high.
            int imageWidth = destWidth / horizontalTileCount;
            int imageHeight = destHeight / verticalTileCount;
            Bitmap thumbnailBitmap = Bitmap.createBitmap(destWidth, destHeight, Bitmap.Config.RGB_565);
            Canvas thumbnailCanvas = new Canvas(thumbnailBitmap);
            Rect dest = new Rect();
            
            int offsetX = 0;
            int offsetY = 0;

            Paint paint = getPaint();
            
            int tileSize = mapSource.getTileSize();
            
            // Rows are filled top to bottom and columns left to right; offsetX returns to 0 at the
            // end of each row while offsetY moves down one cell.
            for (int y = mapDownloadParamInfo.mStartY; y <= mapDownloadParamInfo.mEndY; y++) {
                for (int x = mapDownloadParamInfo.mStartX; x <= mapDownloadParamInfo.mEndX; x++) {
                    dest.set(offsetX, offsetY, offsetX + imageWidth, offsetY + imageHeight);
                    
                    // The cache key is built from pixel coordinates, the tile index times the tile
                    // size, at the map zoom.
                    String key = mapSource.buildPath(x * tileSize, y * tileSize, mapZoom);
                    
                    // A tile missing from the cache is only logged, and its cell stays unpainted.
                    if (key != null && fastFileCache.contains(key)) {
                        byte[] data = fastFileCache.get(key);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        thumbnailCanvas.drawBitmap(bitmap, null, dest, paint);
                        // Each decoded tile is recycled right after being drawn, so only one tile
                        // bitmap is held at a time.
                        bitmap.recycle();
                    } else {
                        Log.e("GaiaGPS", "failed to create thumbnail image. cache does not contain key. " + key);
                    }
                    
                    offsetX += imageWidth;
                }
                
                offsetX = 0;
                offsetY += imageHeight;
            }
            
            // Reuses dest as the one-pixel-inset border rectangle, drawn over the finished tile
            // grid.
            dest.set(1, 1, destWidth - 1, destHeight - 1);
            thumbnailCanvas.drawRect(dest, paint);
            
            String destinationDir = MapUtils.getSavedMapsDestinationDir(mapDownloadInfo.mTitle);
            
            // getSavedMapsDestinationDir returns null without external storage; then nothing is
            // written but the bitmap is still recycled.
            if (destinationDir != null) {
                File file = new File(destinationDir, "thumbnail.png");
                saveImage(thumbnailBitmap, file);
            } else {
                Log.e("GaiaGPS", "failed to save thumbnail image. dest dir is null.");
            }
            
            thumbnailBitmap.recycle();
            
            Log.d("GaiaGPS", "created final thumbnail image.");
        } catch (Exception e) {
            ExceptionHandler.handleFatalException(e); 
        } finally {
            // Deinitializes the cache whether it was created here or supplied by the caller, so a
            // caller must not use its cache after this call.
            if (fastFileCache != null) {
                fastFileCache.deinitialize();
            }
        }
	}
	
    /**
     * Compresses the bitmap as JPEG at quality 100 into the given file, overwriting it. Failures
     * are logged and swallowed, so callers get no signal that the write did not happen.
     */
    public static void saveImage(Bitmap bitmap, File file) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            Log.e("GaiaGPS", "failed to save thumbnail image", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) { 
                    // can't do anything here
                }
            }
        }
    }
    
    /**
     * Decodes the file into a bitmap; it returns null when the file cannot be opened or
     * BitmapFactory cannot decode it, and the stream is closed either way.
     */
    public static Bitmap loadImage(File file) {
        Bitmap result = null;
        FileInputStream in = null;
        
        try {
            in = new FileInputStream(file);
            result = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.e("save image", "failed to save image", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) { 
                    // can't do anything here
                }
            }
        }
        
        return result;
    }	
	
	/**
	 * Loads one download row by id, with optional extra selection, and attaches all of its
	 * tile-range rows. It returns null for id 0, a null cursor or no matching row.
	 */
	public static MapDownloadInfo getMapDownloadInfo(int id, String selection, String[] selectionArg) {
	    MapDownloadInfo res = null;

        if (id != 0) {
            Uri savedMapUri = ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD, id);
            
            Cursor c = null;
            try {
                c = ApplicationGlobals.sContentResolver.query(savedMapUri, MapDownloadProvider.sDownloadReadableColumnsArray, selection, selectionArg, "_id");
                
                if (c == null) {
                    if (ApplicationGlobals.sLogV) {
                        Log.v("GaiaGPS", "cursor is null.");
                    }
                    return null;
                }
                
                // Columns are read by position, so this order must match
                // MapDownloadProvider.sDownloadReadableColumnsArray and the MapDownloadInfo
                // constructor.
                if (c.moveToNext()) {
                    int index = 0;
                    int mapId = c.getInt(index++);
                    String title = c.getString(index++);
                    String description = c.getString(index++);
                    String destinationPath = c.getString(index++);
                    int resourceType = c.getInt(index++);
                    int sourceType = c.getInt(index++);
                    double centerLatitude = c.getDouble(index++);
                    double centerLongitude = c.getDouble(index++);
                    int mapZoom = c.getInt(index++);
                    int startZoom = c.getInt(index++);
                    int endZoom = c.getInt(index++);
                    long createdTime = c.getLong(index++);
                    long modifiedTime = c.getLong(index++);
                    int status = c.getInt(index++);
                    int notificationUpdated = c.getInt(index++);
                    
                    res = new MapDownloadInfo(mapId, title, description, destinationPath, resourceType, sourceType, centerLatitude, centerLongitude,
                            mapZoom, startZoom, endZoom, createdTime, modifiedTime, status, notificationUpdated);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            
            // The tile ranges are fetched by a second query only after the first cursor is closed,
            // and only when a row was found.
            if (res != null) {
                MapDownloadParamInfo[] paramInfo = getMapDownloadParamInfo(id); 
                res.setMapParamInfoArr(paramInfo);
            }
        }

        return res;
	}
	
    /**
     * Returns every matching download row ordered by _id, each with its tile ranges attached. A
     * null selection gives an empty array, while a null cursor gives null, so callers must handle
     * both.
     */
    public static MapDownloadInfo[] getMapDownloadInfoArr(String selection, String[] selectionArg, boolean ascending) {
        MapDownloadInfo[] res = new MapDownloadInfo[0];
        
        if (selection != null) {
            Cursor c = null;
            try {
                String ascString = ascending ? " ASC" : " DESC";
                c = ApplicationGlobals.sContentResolver.query(MapDownloadConstants.CONTENT_URI_DOWNLOAD, MapDownloadProvider.sDownloadReadableColumnsArray, selection, selectionArg, "_id" + ascString);
                if (c == null) {
                    if (ApplicationGlobals.sLogV) {
                        Log.v("GaiaGPS", "cursor is null.");
                    }
                    return null;
                }
                
                // Sized from the cursor count, so the array has no empty slots once every row has
                // been read.
                res = new MapDownloadInfo[c.getCount()];
                int j = 0;
                while(c.moveToNext()) {
                    int index = 0;
                    int id = c.getInt(index++);
                    String title = c.getString(index++);
                    String description = c.getString(index++);
                    String destinationPath = c.getString(index++);
                    int resourceType = c.getInt(index++);
                    int sourceType = c.getInt(index++);
                    double centerLatitude = c.getDouble(index++);
                    double centerLongitude = c.getDouble(index++);
                    int mapZoom = c.getInt(index++);
                    int startZoom = c.getInt(index++);
                    int endZoom = c.getInt(index++);
                    long createdTime = c.getLong(index++);
                    long modifiedTime = c.getLong(index++);
                    int status = c.getInt(index++);
                    int notificationUpdated = c.getInt(index++);
                    
                    MapDownloadInfo mapDownloadInfo = new MapDownloadInfo(id, title, description, destinationPath, resourceType, sourceType, centerLatitude, centerLongitude,
                            mapZoom, startZoom, endZoom, createdTime, modifiedTime, status, notificationUpdated);
                    res[j] = mapDownloadInfo;
                    j++;
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            
            // One extra provider query per map to fill in its tile ranges; this runs after the row
            // cursor is closed.
            int len = res.length;
            for (int i = 0; i < len; i++) {
                MapDownloadInfo mapDownloadInfo = res[i];
                MapDownloadParamInfo[] paramInfoArr = getMapDownloadParamInfo(mapDownloadInfo.mId); 
                mapDownloadInfo.setMapParamInfoArr(paramInfoArr);
            }
        }
        
        return res;
    } 
    
    /**
     * Counts the matching download rows. It returns 0 for a null selection or a null cursor, and
     * the sort direction does not change the result.
     */
    public static int getMapDownloadInfoCount(String selection, String[] selectionArg, boolean ascending) {
        int res = 0;
        
        if (selection != null) {
            Cursor c = null;
            try {
                String ascString = ascending ? " ASC" : " DESC";
                c = ApplicationGlobals.sContentResolver.query(MapDownloadConstants.CONTENT_URI_DOWNLOAD, MapDownloadProvider.sDownloadReadableColumnsArray, selection, selectionArg, "_id" + ascString);
                if (c != null) {
                    res = c.getCount();
                } else if (ApplicationGlobals.sLogV) {
                    Log.v("GaiaGPS", "cursor is null.");
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        
        return res;
    } 
	
	/**
	 * Loads every tile-range row for one download id, ordered by download_id. It returns null for
	 * id 0 or a null cursor, and an empty array when no rows match.
	 */
	public static MapDownloadParamInfo[] getMapDownloadParamInfo(int id) {
	    MapDownloadParamInfo[] res = null;
        
        if (id != 0) {
            Uri mapDownloadParamUri = ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD_PARAM, id);
            Cursor c = null;
            try {
                c = ApplicationGlobals.sContentResolver.query(mapDownloadParamUri, MapDownloadProvider.sParamReadableColumnsArray, null, null, "download_id");
                
                if (c == null) {
                    if (ApplicationGlobals.sLogV) {
                        Log.v("GaiaGPS", "cursor is null.");
                    }
                    return null;
                }
                
                res = new MapDownloadParamInfo[c.getCount()];
                int j = 0;
                // Columns are read by position; this order must match
                // MapDownloadProvider.sParamReadableColumnsArray and the MapDownloadParamInfo
                // constructor.
                while (c.moveToNext()) {
                    int index = 0;
                    int resId = c.getInt(index++);
                    int downloadId = c.getInt(index++);
                    int startX = c.getInt(index++);
                    int startY = c.getInt(index++);
                    int endX = c.getInt(index++);
                    int endY = c.getInt(index++);
                    int zoom = c.getInt(index++);
                    int totalFileCount = c.getInt(index++);
                    int thread1DownloadCount = c.getInt(index++);
                    int thread2DownloadCount = c.getInt(index++);
                    long createdTime = c.getLong(index++);
                    long modifiedTime = c.getLong(index++);
                    
                    MapDownloadParamInfo mapDownloadParamInfo = new MapDownloadParamInfo(resId, downloadId, startX, startY, endX, endY, zoom, totalFileCount, 
                                                                                  thread1DownloadCount, thread2DownloadCount, createdTime, modifiedTime);
                    res[j] = mapDownloadParamInfo;
                    j++;
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        
        return res;
    }
	
	/**
	 * Reports whether any download row already has this title, comparing case-insensitively
	 * through UPPER in the SQL; for example "Trail" matches "TRAIL". A null or empty title is
	 * never a duplicate.
	 */
	public static boolean isDuplicateMapTitle(Context context, String title) {
	    boolean res = false;
	    
	    if (!TextUtils.isEmpty(title)) {
            Cursor c = null;
            try {
                String[] projection = new String[]{"_id"}; 
                Uri uri = MapDownloadConstants.CONTENT_URI_DOWNLOAD;
                String selection = "UPPER(title) = UPPER(?) ";
                String[] selectionArgs = new String[]{title};
                c = context.getContentResolver().query(uri, projection, selection, selectionArgs, "_id");
                
                if (c == null) {
                    if (ApplicationGlobals.sLogV) {
                        Log.v("GaiaGPS", "cursor is null.");
                    }
                } else {
                    // One row is enough to prove a duplicate, so the cursor is not read further.
                    if(c.moveToNext()) {
                        res = true;
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
	    }
        
        return res;
	}
	
	/**
	 * With deleteMapRecord true, the whole destination folder and the provider row are removed.
	 * With false, only the folder's subfolders go and the row stays. In both cases the database
	 * named after the map id is deleted, even when the folder no longer exists.
	 */
	public static void deleteSavedMap(Activity activity, int savedMapId, boolean deleteMapRecord) {
        Uri savedMapUri = ContentUris.withAppendedId(MapDownloadConstants.CONTENT_URI_DOWNLOAD, savedMapId);
        String[] proj = new String[] {"destination_path", "status" };
        Cursor c = null;
        
        try {
            c = activity.getContentResolver().query(savedMapUri, proj, null, null, "_id");
            
            if (c == null) {
                if (ApplicationGlobals.sLogV) {
                    Log.v("GaiaGPS", "cursor is null.");
                }
                return;
            }
            
            if (c.moveToNext()) {
                int index = 0;
                String destinationPath = c.getString(index++);
                int status = c.getInt(index++);
                // a map with status 2 is left untouched
                if (status == 2) {
                    return;
                }
                
                File file = new File(destinationPath);
                if (file.exists()) {
                    if (deleteMapRecord) {
                        ApplicationUtils.deleteFile(file);
                    } else {
                        ApplicationUtils.deleteSubFolders(file);
                    }
                    if (ApplicationGlobals.sLogV) {
                        Log.v("GaiaGPS", "destination path deleted " + destinationPath);
                    }
                }
                
                if (deleteMapRecord) {
                    activity.getContentResolver().delete(savedMapUri, null, null);
                }
                
                activity.deleteDatabase(Integer.toString(savedMapId));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
	
	/**
	 * Returns the ids of download rows whose resource_type is 1, highest id first. A null cursor
	 * gives an empty array rather than null.
	 */
	public static Integer[] getListFromDatabase(Context context) {
	    Integer[] listItem = null;
        Cursor c = null;
        try {
            String[] filterCol = new String[]{"_id"};
            String selection = "resource_type =? ";
            String[] selectionArgs = new String[] { Integer.toString(1) };
            c = context.getContentResolver().query(MapDownloadConstants.CONTENT_URI_DOWNLOAD, filterCol, selection, selectionArgs, "_id DESC");
            
            if (c == null) {
                if (ApplicationGlobals.sLogV) {
                    Log.v("GaiaGPS", "cursor is null.");
                }
                return new Integer[0];
            }

            int savedMapCount = c.getCount();
            listItem = new Integer[savedMapCount];
            if (ApplicationGlobals.sLogV) {
                Log.v("GaiaGPS", "saved maps count " + savedMapCount);
            }
            
            int index = 0;
            // index moves with the cursor, so each row fills the next array slot in query order.
            for(c.moveToFirst(); !c.isAfterLast(); c.moveToNext(), index++) {
                int value = c.getInt(0);
                listItem[index] = value;
            }
            
            return listItem;
        } finally {
            if (c != null) {
                c.close();
            }
        }
	    
	}
	
	/**
	 * Clears the subfolders of external storage/GaiaGPS/Cache, keeping the Cache folder itself,
	 * and then deletes the "network_cache" database. That database is deleted even when there is
	 * no external storage.
	 */
	public static void deleteNetworkCache(Context context) {
	    File sdCard = Environment.getExternalStorageDirectory();
        
	    if (sdCard != null) {
	        File headerDirectory = new File(sdCard, "GaiaGPS");
	        if (headerDirectory.exists()) {
	            File subDirectory = new File(headerDirectory, "Cache");
	            if (subDirectory.exists()) {
	                ApplicationUtils.deleteSubFolders(subDirectory);
	            }
	        }
	    }
	    
	    context.deleteDatabase("network_cache");
	}
	
    /**
     * Works on the micro-degree points as flat x/y coordinates. atan2 gives an angle
     * counterclockwise from east, and negating it and adding 90 turns it into a compass bearing
     * clockwise from north. A point due north gives atan2 of 90 and a bearing of 0; one due east
     * gives 90; one due west gives -180 + 90 = -90, which is wrapped to 270.
     */
    public static float calculateBearing(Location current, Location destination) {
        Point thisLoc = location2Point(current);
        Point destinationLoc = location2Point(destination);
        float bear = -(float) (Math.atan2(destinationLoc.y - thisLoc.y, destinationLoc.x - thisLoc.x) * 180.0 / (float) Math.PI) + 90.0f;

        return bear < 0.0f ? 360.0f + bear : bear;   
    }

    // x holds the longitude, y the latitude, both in micro-degrees
    public static Point location2Point(Location aLocation){
        // The cast truncates toward zero, so a latitude of 37.5000009 becomes 37500000.
        return new Point((int)(aLocation.getLongitude()*1E6),(int)(aLocation.getLatitude()*1E6));
    }
	
	/**
	 * Composes a 40 by 40 icon: the base resource is drawn at the origin and the overlay resource
	 * 14 pixels lower. Both decoded sources are recycled once drawn, and an OutOfMemoryError is
	 * passed to ExceptionHandler and turns the result into null.
	 */
	public static Bitmap createOverlayBitmap(int mapBitmapId, int overLayBitmapId) {
	    Bitmap result = null;
	    
        try {
            result = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_4444);
            Bitmap baseBitmap = BitmapFactory.decodeResource(ApplicationGlobals.sResources, mapBitmapId);
            Bitmap overlayBitmap = BitmapFactory.decodeResource(ApplicationGlobals.sResources, overLayBitmapId);
            Canvas canvas = new Canvas(result);
            canvas.drawBitmap(baseBitmap, 0, 0, null);
            canvas.drawBitmap(overlayBitmap, 0, 12 + 2, null);
            baseBitmap.recycle();
            overlayBitmap.recycle();
            System.gc();
            
        } catch (OutOfMemoryError e) {
            ExceptionHandler.handleFatalException(e);
            result = null;
        }
        
	    return result;
	}
	
	/**
	 * Creates the shared border paint once: half-transparent gray, stroke only. setAlpha must
	 * follow setColor, because setColor also sets the alpha to that of Color.GRAY, which is
	 * opaque.
	 */
	private static Paint getPaint() {
	    if (sPaint == null) {
            Paint paint = new Paint();
            paint.setColor(Color.GRAY);
            paint.setAlpha(128);
            paint.setStyle(Style.STROKE);
            
            sPaint = paint;
	    }
	    
	    return sPaint;
	}
}
