/*
 * Callback pair for being told when a media stream at a given address is added or removed.
 */
package com.fenvofen.sm.webrtc.callback;

import org.webrtc.MediaStream;

public interface VideoStreamCallback {
	public void onAddStream(final MediaStream aStremInfo, final String aStreamAddress);

	public void onRemoveStream(final MediaStream aStremInfo, final String aStreamAddress);
}
