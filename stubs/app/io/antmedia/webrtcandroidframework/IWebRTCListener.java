// Stand-in for Ant Media's io.antmedia.webrtcandroidframework.IWebRTCListener (the Ant Media
// WebRTC client is not served): the events a streaming client reports to its screen.
package io.antmedia.webrtcandroidframework;

import java.util.ArrayList;

import signaling.SignalChannel;

public interface IWebRTCListener {
    void onPlayStarted(String streamId);

    void onPublishStarted(String streamId);

    void streamIdInUse(String streamId);

    void onPublishFinished(String streamId);

    void onPlayFinished(String streamId);

    void onDisconnected(String streamId);

    void onStreamInfoList(String streamId, ArrayList<StreamInfo> streamInfoList);

    void onBitrateMeasurement(String streamId, int targetBitrate, int videoBitrate, int audioBitrate);

    void onSignalChannelClosed(SignalChannel.CloseReason code, String streamId);

    void noStreamExistsToPlay(String streamId);

    void onTrackList(String[] tracks);

    void onIceConnected(String streamId);

    void onIceDisconnected(String streamId);

    void onError(String description, String streamId);
}
