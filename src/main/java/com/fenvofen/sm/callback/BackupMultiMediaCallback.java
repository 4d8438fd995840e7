/*
 * Listener types for media lists and counts: GetImageListCallback is an abstract class extending
 * TagCallback, implicitly static as an interface member, while the rest are interfaces. Each
 * delivers one String list or an int count, plus an int exception code; the Self variants have the
 * same method shapes as their plain counterparts.
 */
package com.fenvofen.sm.callback;

public interface BackupMultiMediaCallback {

	public abstract class GetImageListCallback extends TagCallback{
		public abstract void getImageListCallback(String info);
		public abstract void handleException(int exceptioncode);
	}
	
	public interface GetVideoListCallback{
		public void getVideoListCallback(String info);
		public void handleException(int exceptioncode);
	}
	
	public interface GetAudioListCallback{
		public void getAudioListCallback(String info);
		public void handleException(int exceptioncode);
	}
	
	public interface GetMultiMediaCountCallback{
		public void getMultiMediaCountCallback(int count);
		public void handleException(int exceptioncode);
	}
	
	public interface GetSelfImageListCallback{
		public void getImageListCallback(String info);
		public void handleException(int exceptioncode);
	}
	
	public interface GetSelfVideoListCallback{
		public void getVideoListCallback(String info);
		public void handleException(int exceptioncode);
	}
	
	public interface GetSelfAudioListCallback{
		public void getAudioListCallback(String info);
		public void handleException(int exceptioncode);
	}
}
