// Stand-in for org.webrtc.MediaConstraints (old libjingle Java API): the stand-in engine reads no
// constraints, so it holds none.
package org.webrtc;

public class MediaConstraints {
}
