/*
 * Downloads map tiles into a file-system cache for one half of the tile columns of each zoom
 * level, the half chosen by this thread's number. run walks the param rows of a MapDownloadInfo
 * and works out its column range. It skips tiles counted as done in an earlier run, fetches each
 * remaining tile over HTTP and caches its bytes under the tile URL. After each cached tile,
 * notifyChange writes this thread's count to the param row through the content resolver. A fatal
 * error ends the run, and notifyError writes a status code to the download row. Setting mPaused
 * from another thread stops the work between tiles or during a read.
 */
package com.dalsatix.android.gaiagps.maps.download;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;

import com.dalsatix.android.gaiagps.maps.MapSource;
import com.dalsatix.android.gaiagps.maps.download.util.MapDownloadConstants;
import com.dalsatix.android.gaiagps.maps.download.util.MapDownloadHelper;
import com.dalsatix.android.gaiagps.maps.util.FastAndroidFileSystemCache;
import com.dalsatix.android.gaiagps.maps.util.MapSourceFactory;
import com.dalsatix.android.gaiagps.maps.util.MapUtils;
import com.dalsatix.android.gaiagps.util.ApplicationGlobals;
import com.dalsatix.android.gaiagps.util.ExceptionHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Offloads the downloading of tiles to a separate thread.
 */
public class MapDownloadThread extends Thread {
    /**
     * Read before each tile, after each response and on every pass of the read loop. Being
     * volatile, a value set by another thread is seen here without locking.
     */
    public volatile boolean mPaused = false;
    private final MapDownloadInfo mMapDownloadInfo;
    private final Context mContext;
    private final FastAndroidFileSystemCache mCache;
    /**
     * Extra attempts allowed per failing tile, so a tile is requested at most four times before
     * the error is thrown.
     */
    private final static int RETRY_MAX = 3;
    /**
     * A value of 1 selects the left half of each zoom level's columns; any other value selects the
     * right half and the thread-2 counters.
     */
    private final int mThreadNumber;
    /**
     * Marks a status other than 200 or 404 that persisted through every retry, so the outer
     * handler can report it as code 23 apart from other IOExceptions.
     */
    private static class InvalidServerResponseException extends IOException {
        public InvalidServerResponseException(String message) {
            super(message);
        }
    }
    
    /**
     * Wraps the current default uncaught-exception handler so that anything escaping run on this
     * thread goes through ExceptionHandler.DefaultExceptionHandler, which receives the previous
     * default.
     */
    public MapDownloadThread(Context context, MapDownloadInfo mapDownloadInfo,
            FastAndroidFileSystemCache cache, int threadNumber) {
        UncaughtExceptionHandler originalHandler = Thread
                .getDefaultUncaughtExceptionHandler();
        UncaughtExceptionHandler handler = new ExceptionHandler.DefaultExceptionHandler(
                originalHandler);
        setUncaughtExceptionHandler(handler);

        mContext = context;
        mMapDownloadInfo = mapDownloadInfo;
        mCache = cache;
        mThreadNumber = threadNumber;
    }

    @Override
    public void run() {
        if (ApplicationGlobals.sLogV)
            Log.v("GaiaGPS", "Thread " + mThreadNumber + ". new thread started..");

        MapDownloadInfo mapDownloadInfo = mMapDownloadInfo;
        MapDownloadParamInfo[] mapDownloadParamInfoArr = mapDownloadInfo
                .getMapParamInfoArr();
        // The map source supplies the tile size and builds each tile URL from pixel coordinates
        // and zoom.
        MapSource mapSource = MapSourceFactory.getMapSource(mapDownloadInfo.mSourceType);
        
        // confirm that destination dir exists
        File dir = new File(mapDownloadInfo.mDestinationPath);
        // A missing destination is reported as code 22, and run ends without taking a wake lock or
        // creating an HTTP client.
        if (!dir.exists()) {
            Log.e("GaiaGPS", "destination dir does not exist " + mapDownloadInfo.mDestinationPath);
            // notify error to ui
            notifyError(22);
            
        } else {

            // keep the CPU awake while downloading
            PowerManager powerManager = (PowerManager) mContext
                    .getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running even if the screen turns off. The finally
            // block releases it on every exit from the try, including a pause return.
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "GaiaGPS");

            if (ApplicationGlobals.sLogV)
                Log.v("GaiaGPS", "Thread " + mThreadNumber + ". Number of zoom levels to download.. "
                        + mapDownloadParamInfoArr.length);
            // One client is reused for every tile, which is why non-200 bodies are consumed before
            // the next request. It is created before the try so the finally block can shut it
            // down.
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet;
            HttpResponse httpResponse;
            InputStream inputStream;
            // download the tiles
            try {
                
                wakeLock.acquire();
                int count = 0;
                int totalCount = mapDownloadParamInfoArr.length;
                // loop thru all the zoom levels
                while (count < totalCount) {
                    MapDownloadParamInfo mapDownloadParamInfo = mapDownloadParamInfoArr[count];
                    // Midpoint of the column range, rounded toward startX. For example, startX 10
                    // and endX 15 give (15 - 10) / 2 = 2 and midX 12, so thread 1 takes columns 10
                    // to 12 and thread 2 takes 13 to 15.
                    int midX = (mapDownloadParamInfo.mEndX - mapDownloadParamInfo.mStartX) / 2;
                    midX = mapDownloadParamInfo.mStartX + midX;

                    // initialize params for 1st thread
                    int startX = mapDownloadParamInfo.mStartX;
                    int endX = midX;
                    // Number of tiles this thread already counted for this param row in an earlier
                    // run; that many tiles at the start of the walk are skipped.
                    int downloadCount = mapDownloadParamInfo.mThread1DownloadCount;
                    
                    // the 2nd thread takes the right half
                    if (mThreadNumber != 1) {
                        // When startX equals endX, midX equals startX and this range starts past
                        // its end, so the second thread downloads nothing for that zoom level.
                        startX = midX + 1;
                        endX = mapDownloadParamInfo.mEndX;
                        downloadCount = mapDownloadParamInfo.mThread2DownloadCount;
                    }

                
                    // total number of tiles to download for the thread
                    int tilesToDownload = MapUtils.getTotalTileCount(new Rect(
                            startX, mapDownloadParamInfo.mStartY, endX,
                            mapDownloadParamInfo.mEndY));                            		

                    // tilesToDownload is used only in these log lines and the per-tile progress
                    // log, not to control the loop.
                    if (ApplicationGlobals.sLogV) {
                        Log.v("GaiaGPS", "Thread " + mThreadNumber + ". total tiles to download "
                                + tilesToDownload);
                        Log.v("GaiaGPS", "Thread " + mThreadNumber + ". current file count "
                                + downloadCount);
                        Log.v("GaiaGPS", "Thread " + mThreadNumber + ". startX " + startX);
                        Log.v("GaiaGPS", "Thread " + mThreadNumber + ". endX " + endX);
                        Log.v("GaiaGPS", "Thread " + mThreadNumber + ". startY "
                                + mapDownloadParamInfo.mStartY);
                        Log.v("GaiaGPS", "Thread " + mThreadNumber + ". endY "
                                + mapDownloadParamInfo.mEndY);
                        Log.v("GaiaGPS", "Thread " + mThreadNumber + ". zoom "
                                + mapDownloadParamInfo.mZoom);
                    }

                    // download count till now
                    int downloaded = 0;
                    // zoom level
                    int zoom = mapDownloadParamInfo.mZoom;

                    // current index
                    int x = 0, y = 0;
                    // retry count in case of failure
                    int retryCount = 0;
                    
                    final int tileSize = mapSource.getTileSize();
                                        
                    // Columns form the outer loop and rows the inner loop. The resume skip counts
                    // tiles in this order, so the order must stay the same between runs for the
                    // stored count to line up.
                    for (x = startX; x <= endX; x++) {
                        nextTile:
                        for (y = mapDownloadParamInfo.mStartY; y <= mapDownloadParamInfo.mEndY; y++) {
                        
                            // A pause returns without writing a status, leaving the param row at
                            // the last count sent by notifyChange.
                            if (mPaused) {
                                if (ApplicationGlobals.sLogV)
                                    Log.v("GaiaGPS", "Thread " + mThreadNumber + 
                                            ". Pause is true. Thread terminated.");
                                return;
                            }
                            if (ApplicationGlobals.sLogV)
                                Log.v("GaiaGPS", "Thread " + mThreadNumber + 
                                        ". Pause is false. thread " + this.getId());

                            // skip tiles already downloaded earlier
                            if (downloaded < downloadCount) {
                                // With downloadCount 5, the first five tiles of the walk are
                                // passed over without any request.
                                downloaded++;
                                continue;
                            }

                            // Tile indexes are turned into pixel origins for buildPath. For
                            // example, a tile size of 256 and x 3 give baseX 768.
                            int baseX = tileSize * x;
                            int baseY = tileSize * y;

                            String url = mapSource.buildPath(baseX, baseY, zoom);

                            if (ApplicationGlobals.sLogV)
                                Log.v("GaiaGPS", "Thread " + mThreadNumber + 
                                        ". initiating download for " + url);
                            httpGet = new HttpGet(url);							
                            // This call sits outside the retrying inner try. An exception here,
                            // such as NoHttpResponseException, is not retried and goes straight to
                            // the outer catch blocks.
                            httpResponse = httpClient.execute(httpGet);

                            // Pausing here leaves the response body unread; the connection manager
                            // shutdown in finally releases it.
                            if (mPaused) {
                                if (ApplicationGlobals.sLogV)
                                    Log.v("GaiaGPS", "Thread " + mThreadNumber + 
                                            ". Pause is true. Thread terminated.");
                                return;
                            }

                            int statusCode = httpResponse.getStatusLine().getStatusCode();
                            if (ApplicationGlobals.sLogV)
                                Log.v("GaiaGPS", "Thread " + mThreadNumber + 
                                        ". reseponse received: " + statusCode);

                            if (statusCode != HttpStatus.SC_OK) {
                                // release the connection, so the next request (skip or retry) can use it
                                EntityUtils.consume(httpResponse.getEntity());
                                // 404 is not treated as an error; the tile is skipped
                                if (statusCode == HttpStatus.SC_NOT_FOUND) {
                                    Log.e("GaiaGPS", "Thread " + mThreadNumber + 
                                            ". received 404. skipping tile.");
                                    // A missing tile still counts toward downloaded, so later
                                    // tiles keep their positions for the resume skip. No
                                    // notifyChange is sent for it.
                                    downloaded++;
                                    retryCount = 0;
                                    continue;
                                } else {
                                    String errorMsg = "Thread " + mThreadNumber +  ". unexpected response code "
                                            + statusCode + " for url " + url;
                                    Log.e("GaiaGPS", errorMsg);
                                    // retryCount starts at 0 and rises once per failed attempt.
                                    // The fourth failure in a row finds it at 3 and throws.
                                    if (retryCount >= RETRY_MAX) {
                                        throw new InvalidServerResponseException(
                                                errorMsg);
                                    } else {
                                        retryCount++;
                                        // Lowering y cancels the loop's increment, so the continue
                                        // requests the same tile again.
                                        y = y - 1;
                                        continue;
                                    }
                                }
                            }

                            // content length to track progress
                            int contentLength2download = -1;
                            Header contentLengthHeader = httpResponse
                                    .getFirstHeader("Content-Length");
                            if (contentLengthHeader != null) {
                                String value = contentLengthHeader.getValue();
                                // This parse runs outside the inner try, so a non-numeric header
                                // is not retried and is reported by the outer catch as 24 or 21.
                                contentLength2download = Integer
                                        .parseInt(value);
                                if (ApplicationGlobals.sLogV)
                                    Log.v("GaiaGPS", "Thread " + mThreadNumber + ". Content-Length: "
                                            + contentLength2download);
                            }

                            byte[] buffer = new byte[4096];
                            int totalReadCount = 0;
                            inputStream = httpResponse.getEntity()
                                    .getContent();

                            ByteArrayOutputStream os = new ByteArrayOutputStream();

                            try {
                                // Collects the whole body in memory until end of stream, then
                                // caches it in one call.
                                while (!mPaused) {
                                    int readCount = inputStream.read(buffer);

                                    // check for no more data to read
                                    if (readCount == -1) {
                                        // Without a Content-Length header, any body length is
                                        // accepted. With one, the bytes read must match exactly: a
                                        // header of 1000 with 800 bytes read throws and is
                                        // retried.
                                        if (contentLength2download == -1
                                                || contentLength2download == totalReadCount) {
                                            if (ApplicationGlobals.sLogV)
                                                Log.v("GaiaGPS", "Thread " + mThreadNumber + ". writing file.");
                                            
                                            // The tile bytes are cached under the request URL,
                                            // with the value 2 passed as it stands.
                                            mCache.cache(url, os.toByteArray(), 2);

                                            if (ApplicationGlobals.sLogV)
                                                Log.v("GaiaGPS", "Thread " + mThreadNumber + ". file written.");

                                            downloaded++;
                                            retryCount = 0;

                                        } else {
                                            // A short or long body is retried like a failed read.
                                            throw new IOException("Thread " + mThreadNumber + ". mismatched content length. Bytes read "
                                                        + totalReadCount);
                                        }

                                        // report the downloaded count after
                                        // each tile
                                        notifyChange(mapDownloadParamInfo.mId,
                                                downloaded);
                                        if (ApplicationGlobals.sLogV)
                                            Log.v("GaiaGPS", "Thread " + mThreadNumber + ". tiles downloaded "
                                                    + downloaded + "/"
                                                    + tilesToDownload);
                                        // Jumps to the next y in the same column, leaving the read
                                        // loop and skipping the pause return below.
                                        continue nextTile;
                                    }
                                    totalReadCount += readCount;
                                    os.write(buffer, 0, readCount);
                                }
                                
                                if (ApplicationGlobals.sLogV)
                                    Log.v("GaiaGPS", "Thread " + mThreadNumber + 
                                            ". Pause is true. Thread terminated.");
                                // A pause during a read discards the partial body without caching
                                // it or counting it.
                                return;
                                
                            } catch (Exception e) {
                                String errorMsg = "Thread " + mThreadNumber +  ". unexpected error " + e.getMessage();
                                // retry download
                                Log.e("GaiaGPS", errorMsg, e);
                                // retryCount is shared by all tiles of one zoom level and is reset
                                // only after a cached tile or a 404. A failure therefore uses up
                                // whatever retries remain since the last success.
                                if (retryCount >= RETRY_MAX) {
                                    e.printStackTrace();
                                    // After the retries run out, a failed read goes on to the
                                    // outer catch as it is (21 or 24 for a broken connection), and
                                    // a cache failure as FileNotFoundException, reported as 22.
                                    if (e instanceof IOException)
                                        throw (IOException) e;
                                    throw new FileNotFoundException(e.getMessage());
                                }
                                retryCount++;
                                y = y - 1;
                                continue;
                            }
                        }
                    }
                    // next zoom level
                    count++;
                }

            } catch (FileNotFoundException e) {
                // Outcomes map to download status codes: file or cache failure 22, missing or
                // invalid server response 23, and any other error 24 if the network is up or 21 if
                // it is not.
                Log.v("GaiaGPS", "Thread " + mThreadNumber + ". FILE ERROR.");
                notifyError(22);
                ExceptionHandler.handleFatalException(e);
            } catch (NoHttpResponseException e) {
                Log.v("GaiaGPS", "Thread " + mThreadNumber + ". NO HTTP RESP ERROR.");
                notifyError(23);
                ExceptionHandler.handleFatalException(e);
            } catch (InvalidServerResponseException e) {
                Log.v("GaiaGPS", "Thread " + mThreadNumber + ". INVALID SERVER RESP ERROR.");
                notifyError(23);
                ExceptionHandler.handleFatalException(e);
            } catch (Exception e) {
                // The network check runs only after the failure, so it tells apart a lost
                // connection (21) from an error with the network still available (24).
                boolean networkAvailable = MapDownloadHelper
                        .isNetworkAvailable(mContext);
                if (networkAvailable) {
                    Log.v("GaiaGPS", "Thread " + mThreadNumber + ". UNKNOWN ERROR.");
                    notifyError(24);
                } else {
                    Log.v("GaiaGPS", "Thread " + mThreadNumber + ". NETWORK ERROR.");

                    notifyError(21);
                }
                ExceptionHandler.handleFatalException(e);
            } finally {
                // disconnect the http client
                if (httpClient != null)
                    try {
                        // Shutting down the connection manager frees any open connection. Its
                        // exceptions are swallowed so that the wake lock release below still runs.
                        httpClient.getConnectionManager().shutdown();
                    } catch (Exception ignored) { }
                if (wakeLock != null)
                    wakeLock.release();
            }
            if (ApplicationGlobals.sLogV)
                Log.v("GaiaGPS", "Thread " + mThreadNumber + ". thread ended..");
        }
    }

    /**
     * Stores the downloaded file count of this thread for a param row.
     * 
     * @param id id of the param row
     * @param downloadCount number of files downloaded for current thread
     */
    private void notifyChange(int id, int downloadCount) {
        // put the new value for downloaded count
        ContentValues values = new ContentValues();

        // put the time of this modification
        values.put("modified_time", System.currentTimeMillis());

        // A zero count writes only modified_time. Otherwise the count goes to the column for this
        // thread, so the two threads update separate columns of the same param row.
        if (downloadCount != 0) {
            if (mThreadNumber == 1) {
                values.put("thread_1_downloaded_count",
                        downloadCount);
            } else {
                values.put("thread_2_downloaded_count",
                        downloadCount);
            }
        }
        // update the param row
        Uri updateUri = ContentUris.withAppendedId(
                MapDownloadConstants.CONTENT_URI_DOWNLOAD_PARAM, id);
        // The param row id is appended to the param content URI, so only that row is updated.
        mContext.getContentResolver().update(updateUri, values, null, null);
    }

    /**
     * Update the status as ERROR (with error type as per status code)
     * @param statusCode error type 
     */
    private void notifyError(int statusCode) {
        ContentValues values = new ContentValues();
        // The status is written to the download row named by mMapDownloadInfo.mId; run passes
        // codes 21 to 24 here.
        values.put("status", statusCode);
        // update the time last modified
        values.put("modified_time", System.currentTimeMillis());

        // update the download row
        Uri updateUri = ContentUris.withAppendedId(
                MapDownloadConstants.CONTENT_URI_DOWNLOAD,
                mMapDownloadInfo.mId);
        mContext.getContentResolver().update(updateUri, values, null, null);
    }
    
}
