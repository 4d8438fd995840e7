/*
 * Stand-in for the hidden platform interface android.os.storage.IMountService, which API 35 no
 * longer has: only what util/UsbFileUtil calls (Stub.asInterface, getVolumeState). The volume
 * state comes from the public Environment.getExternalStorageState(File).
 */
package android.os.storage;

import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.File;

public interface IMountService {

	/**
	 * The state of the volume at mountPoint, an Environment.MEDIA_* value.
	 */
	String getVolumeState(String mountPoint) throws RemoteException;

	public static class Stub {

		/**
		 * The binder of the "mount" service is not used.
		 */
		public static IMountService asInterface(IBinder obj) {
			return new IMountService() {
				public String getVolumeState(String mountPoint) {
					return Environment.getExternalStorageState(new File(mountPoint));
				}
			};
		}
	}
}
