// Stand-in for Ant Media's io.antmedia.webrtcandroidframework.StreamInfo (the Ant Media WebRTC
// client is not served): the video and audio settings of one stream.
package io.antmedia.webrtcandroidframework;

public class StreamInfo {
    private final int videoFps;
    private final int videoBitrate;

    public StreamInfo(int videoFps, int videoBitrate) {
        this.videoFps = videoFps;
        this.videoBitrate = videoBitrate;
    }

    public int getVideoFps() {
        return videoFps;
    }

    public int getVideoBitrate() {
        return videoBitrate;
    }
}
