// Stand-in for org.webrtc.SessionDescription (old libjingle Java API). The description text is
// the stand-in PeerConnection's own (see there), not real SDP.
package org.webrtc;

public class SessionDescription {

	public enum Type {
		OFFER, ANSWER;

		public String canonicalForm() {
			return name().toLowerCase();
		}

		public static Type fromCanonicalForm(String canonical) {
			return Type.valueOf(canonical.toUpperCase());
		}
	}

	public final Type type;
	public final String description;

	public SessionDescription(Type type, String description) {
		this.type = type;
		this.description = description;
	}
}
