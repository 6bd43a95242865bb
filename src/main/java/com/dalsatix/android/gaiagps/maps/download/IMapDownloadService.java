/*
 * Binder interface written in the style of an AIDL stub. Stub attaches itself under the
 * interface's class name as descriptor, and asInterface turns a binder back into the interface
 * through queryLocalInterface. The service side subclasses Stub and forwards the three calls.
 */
package com.dalsatix.android.gaiagps.maps.download;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The download service's interface. The service runs in the app's process, so its binder is the
 * local Stub itself and calls need no marshalling.
 */
public interface IMapDownloadService extends IInterface {
	void startDownload(MapDownloadInfo mapDownloadInfo) throws RemoteException;

	void pauseDownload(int id) throws RemoteException;

	void updateDownloads() throws RemoteException;

	abstract class Stub extends Binder implements IMapDownloadService {
		private static final String DESCRIPTOR = IMapDownloadService.class.getName();

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IMapDownloadService asInterface(IBinder binder) {
			// queryLocalInterface returns null when the binder is not a local object registered
			// under this descriptor; no proxy is defined, so callers then get null.
			return binder == null ? null : (IMapDownloadService) binder.queryLocalInterface(DESCRIPTOR);
		}

		public IBinder asBinder() {
			return this;
		}
	}
}
