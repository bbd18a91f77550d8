// Stand-in for WebRTC's org.webrtc.RendererCommon (the WebRTC library is not served): how a video
// frame is fitted into its view.
package org.webrtc;

public class RendererCommon {
    public enum ScalingType {
        SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED
    }
}
