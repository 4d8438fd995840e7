/*
 * Status listeners: the photo, audio and video variants receive a MultiMediaStatusStructure, while
 * the TV, signal, keyboard and activity variants receive a plain String. None of them declares an
 * exception method, so these types have no way to report an error code.
 */
package com.fenvofen.sm.callback;

import com.fenvofen.sm.util.MultiMediaStatusStructure;

public interface MultiMediaStatusCallback {

	public interface GetPhotoStatusCallback{
		public void getStatusCallback(MultiMediaStatusStructure status);
	}
	
	public interface GetAudioStatusCallback{
		public void getStatusCallback(MultiMediaStatusStructure status);
	}
	
	public interface GetVideoStatusCallback{
		public void getStatusCallback(MultiMediaStatusStructure status);
	}
	
	public interface GetTvStatusCallback{
		public void getStatusCallback(String status);
	}
	
	public interface GetTvSignalStatusCallback{
		public void getStatusCallback(String status);
	}
	
	public interface GetKeyboardStatusCallback{
		public void getStatusCallback(String status);
	}
	
	public interface GetTvSignalDetailStatusCallback{
		public void getStatusCallback(String status);
	}
	
	public interface GetSignalActivityStatusCallback{
		public void getStatusCallback(String status);
	}
	
	public interface GetOpenSignalActivityStatusCallback{
		public void getStatusCallback(String status);
	}
}
