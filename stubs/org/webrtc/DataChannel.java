// Stand-in for org.webrtc.DataChannel (old libjingle Java API). Messages travel over the stand-in
// PeerConnection's TCP connection (see there). A channel is OPEN once the other side has it: for
// the side that made it, when the other side's acknowledgement arrives; for the other side, just
// after onDataChannel has handed it over, so an observer registered there sees the change. An
// observer registered later is told of the state at once (a channel made on a live connection may
// open before its maker registers). close() ends the channel on this side only.
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {

	public static class Init {
	}

	public static class Buffer {
		public final ByteBuffer data;
		public final boolean binary;

		public Buffer(ByteBuffer data, boolean binary) {
			this.data = data;
			this.binary = binary;
		}
	}

	public interface Observer {
		void onStateChange();

		void onMessage(Buffer buffer);
	}

	public enum State {
		CONNECTING, OPEN, CLOSING, CLOSED
	}

	private final PeerConnection peer;
	private final String label;
	int id;
	private volatile State state = State.CONNECTING;
	private volatile Observer observer;

	DataChannel(PeerConnection peer, String label) {
		this.peer = peer;
		this.label = label;
	}

	public String label() {
		return label;
	}

	public State state() {
		return state;
	}

	/** An observer registered after the channel left CONNECTING is told of the state at once. */
	public void registerObserver(Observer observer) {
		boolean changed;
		synchronized (this) {
			this.observer = observer;
			changed = state != State.CONNECTING;
		}
		if (changed) {
			observer.onStateChange();
		}
	}

	/** Sends the bytes between the buffer's position and limit; false when the channel is not open. */
	public boolean send(Buffer buffer) {
		if (state != State.OPEN) {
			return false;
		}
		ByteBuffer data = buffer.data.duplicate();
		byte[] bytes = new byte[data.remaining()];
		data.get(bytes);
		return peer.sendMessage(id, buffer.binary, bytes);
	}

	public void close() {
		setState(State.CLOSED);
	}

	void setState(State newState) {
		Observer o;
		synchronized (this) {
			if (state == newState || state == State.CLOSED) {
				return;
			}
			state = newState;
			o = observer;
		}
		if (o != null) {
			o.onStateChange();
		}
	}

	void deliver(Buffer buffer) {
		Observer o = observer;
		if (o != null) {
			o.onMessage(buffer);
		}
	}
}
