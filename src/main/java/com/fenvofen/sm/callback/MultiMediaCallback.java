/*
 * Media list listeners: the image variant extends TagCallback to carry a tag, while video and
 * audio are plain interfaces; each gets one String or an exception code.
 */
package com.fenvofen.sm.callback;

public interface MultiMediaCallback {

	public static abstract class GetImageListCallback extends TagCallback{
		public abstract void getImageListCallback(String imageList);
		public abstract void handleException(int exceptioncode);
	}
	
	public interface GetVideoListCallback{
		public void getVideoListCallback(String videoList);
		public void handleException(int exceptioncode);
	}
	
	public interface GetAudioListCallback{
		public void getAudioListCallback(String audioList);
		public void handleException(int exceptioncode);
	}
}
