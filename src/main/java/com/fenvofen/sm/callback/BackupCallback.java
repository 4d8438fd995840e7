/*
 * Callback shapes for backup operations: BackupTemplate reports an int tag or an exception code
 * and is reused unchanged by Delete and SetPrivacy, while the two abstract classes extend
 * TagCallback, take string info, and the progress variant adds a disk exception hook.
 */
package com.fenvofen.sm.callback;

public interface BackupCallback{
	
	public interface BackupTemplate{
		public void call(int tag);
		public void handleException(int exceptioncode);
	}
	
	public static abstract class Backup extends TagCallback{
		public abstract void call(String info);
		public abstract void handleException(int exceptioncode);
	}
	
	public static abstract class BackupGetListProgressCallback extends TagCallback{
		public abstract void call(String info);
		public abstract void handleException(int exceptioncode);
		public abstract void getListDiskEcxeptionCallback(String info);
	}
	
	public interface Delete extends BackupTemplate{
		
	}
	
	public interface SetPrivacy extends BackupTemplate{
		
	}
}
