// Stand-in for Ant Media's io.antmedia.webrtcandroidframework.WebRTCClient (the Ant Media WebRTC
// client is not served). A plain streaming client without media or network: it keeps the
// settings it is given, checks the signaling address, keeps the stream, audio and video state,
// and reports each step to the listener on the main thread as the real client would: start in
// the mode given to init ("publish", "play" or "join"), stream info, and the end of the stream
// with the signaling channel closing.
package io.antmedia.webrtcandroidframework;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

import java.util.ArrayList;

import signaling.SignalChannel;

/**
 * Keeps its settings and its audio, video and streaming flags and posts listener events to the
 * main thread, but opens no signaling connection and sends no media, unlike Ant Media's client: a
 * ws or wss address with a host, plus a stream id, is enough to report the stream started.
 */
public class WebRTCClient {
    public static final String MODE_PUBLISH = "publish";
    public static final String MODE_PLAY = "play";
    public static final String MODE_JOIN = "join";
    private static final String EXTRA_VIDEO_FPS = "org.appspot.apprtc.VIDEO_FPS";
    private static final String EXTRA_VIDEO_BITRATE = "org.appspot.apprtc.VIDEO_BITRATE";

    private final IWebRTCListener listener;
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String turnServerUrl, turnUser, turnPassword;
    private SurfaceViewRenderer pipRenderer, fullscreenRenderer;
    private boolean swappedFeeds;
    private String url, streamId, mode, token;
    private int videoFps, videoBitrate;
    private boolean streaming;
    private boolean audioOn = true;
    private boolean videoOn = true;

    public WebRTCClient(IWebRTCListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    public void setTurnServer(String url, String user, String password) {
        this.turnServerUrl = url;
        this.turnUser = user;
        this.turnPassword = password;
    }

    public void setVideoRenderers(SurfaceViewRenderer pipRenderer, SurfaceViewRenderer fullscreenRenderer) {
        this.pipRenderer = pipRenderer;
        this.fullscreenRenderer = fullscreenRenderer;
    }

    public void init(String url, String streamId, String mode, String token, Intent intent) {
        this.url = url;
        this.streamId = streamId;
        this.mode = mode;
        this.token = token;
        // The fps and bitrate come only from the intent's extras, defaulting to 0, and
        // getStreamInfoList echoes them back rather than asking a server.
        this.videoFps = intent != null ? intent.getIntExtra(EXTRA_VIDEO_FPS, 0) : 0;
        this.videoBitrate = intent != null ? intent.getIntExtra(EXTRA_VIDEO_BITRATE, 0) : 0;
    }

    /** The local view is mirrored in the small renderer, or in the large one when swapped. */
    public void setSwappedFeeds(boolean swappedFeeds) {
        this.swappedFeeds = swappedFeeds;
        if (pipRenderer != null) {
            pipRenderer.setMirror(!swappedFeeds);
        }
        if (fullscreenRenderer != null) {
            fullscreenRenderer.setMirror(swappedFeeds);
        }
    }

    public void enableAudio() {
        audioOn = true;
    }

    public void disableAudio() {
        audioOn = false;
    }

    public boolean isAudioOn() {
        return audioOn;
    }

    public void enableVideo() {
        videoOn = true;
    }

    public void disableVideo() {
        videoOn = false;
    }

    public boolean isVideoOn() {
        return videoOn;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public void startStream() {
        if (streaming) {
            return;
        }
        final String id = streamId;
        Uri signaling = url != null ? Uri.parse(url) : null;
        if (signaling == null || TextUtils.isEmpty(signaling.getHost())
                || !("ws".equals(signaling.getScheme()) || "wss".equals(signaling.getScheme()))) {
            report(() -> {
                listener.onError("Invalid signaling address: " + url, id);
                listener.onSignalChannelClosed(SignalChannel.CloseReason.CANNOT_CONNECT, id);
            });
            return;
        }
        if (TextUtils.isEmpty(id)) {
            report(() -> listener.onError("No stream id", id));
            return;
        }
        streaming = true;
        final String started = mode;
        report(() -> {
            if (MODE_PUBLISH.equals(started)) {
                listener.onPublishStarted(id);
            } else if (MODE_PLAY.equals(started)) {
                listener.onPlayStarted(id);
            } else {
                // Join mode reports its start as onIceConnected alone, and the TURN settings and
                // token are kept but never used.
                listener.onIceConnected(id);
            }
        });
    }

    public void stopStream() {
        if (!streaming) {
            return;
        }
        streaming = false;
        final String id = streamId;
        final String stopped = mode;
        report(() -> {
            if (MODE_PUBLISH.equals(stopped)) {
                listener.onPublishFinished(id);
            } else if (MODE_PLAY.equals(stopped)) {
                listener.onPlayFinished(id);
            } else {
                listener.onIceDisconnected(id);
            }
            listener.onSignalChannelClosed(SignalChannel.CloseReason.CLOSE_NORMAL, id);
        });
    }

    public void switchVideoScaling(RendererCommon.ScalingType scalingType) {
        if (fullscreenRenderer != null) {
            fullscreenRenderer.setScalingType(scalingType);
        }
        if (pipRenderer != null) {
            pipRenderer.setScalingType(scalingType);
        }
    }

    /** The stream's settings, reported through onStreamInfoList while streaming. */
    public void getStreamInfoList() {
        if (!streaming) {
            return;
        }
        final String id = streamId;
        final ArrayList<StreamInfo> infos = new ArrayList<>();
        infos.add(new StreamInfo(videoFps, videoBitrate));
        report(() -> listener.onStreamInfoList(id, infos));
    }

    private void report(Runnable event) {
        mainHandler.post(event);
    }
}
