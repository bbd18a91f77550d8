/*
 * Runs an incoming video call. The screen turns on over the lock screen, and a WebRTCClient joins
 * the stream whose id comes from the launching intent, using the streaming server's websocket. The
 * user approves or denies with two buttons, and respondToStream reports the choice to the server.
 * Listener callbacks append to eventLog, and endCall stops the stream, sends that log and
 * finishes. A static instance lets a newer call close an older one, and the ended flag stops
 * onDestroy from ending a call a second time.
 */
package com.belderen.wmsenshub_enterprise.activity;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.NotificationManagerCompat;

import com.belderen.wmsenshub_enterprise.App;
import com.belderen.wmsenshub_enterprise.R;
import com.belderen.wmsenshub_enterprise.services.AppUtils;
import com.belderen.wmsenshub_enterprise.services.ServerRequestTask;

import io.antmedia.webrtcandroidframework.IWebRTCListener;
import io.antmedia.webrtcandroidframework.StreamInfo;
import io.antmedia.webrtcandroidframework.WebRTCClient;

import java.util.ArrayList;

import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

import model.SiteListResponse;
import signaling.SignalChannel;

public class PeerCallerActivity extends AppCompatActivity implements IWebRTCListener, View.OnClickListener{

  private static final String TAG =PeerCallerActivity.class.getSimpleName();
    public final String serverHost = App.getInstance().getStreamServerHost();
    public final String appPath = App.getInstance().getStreamAppName();
    public final String webSocketUrl = "wss://"+serverHost+"/"+appPath+"/websocket";
    public final String restUrl = "https://"+serverHost+"/"+appPath+"/rest/v2";
    private SurfaceViewRenderer clientRenderer;
    private SurfaceViewRenderer previewRenderer;
    private ProgressBar progressBar;
    private ConstraintLayout peerLayout;
    private WebRTCClient webRtcClient;
    private String streamId;
    private String siteName;
    private Button approveButton;
    private Button denyButton;
    private TextView siteTitleView;
    private TextView siteNameView;
    private String callMode= "join";
    /**
     * Set in onCreate only after the settings check passes; onDestroy clears it only if it still
     * points to this object.
     */
    public static PeerCallerActivity instance;
    private boolean dataChannelEnabled =false;
    private String eventLog= "";
    /**
     * Starts true to match disableAudio in onCreate; toggleMute flips it together with the
     * client's audio.
     */
    private boolean muted = true;
    private String connectionType ="";
    final int retryIntervalMs = 100;
    private boolean ended = false;

    Handler handler = new Handler();
    // Keeps restarting the stream until it is streaming again.
    Runnable reconnectRunnable = new Runnable() {
        // Re-posts itself every retryIntervalMs, 100 ms, only while the client is not streaming;
        // onIceConnected removes any pending run.
        public void run() {
            if(!webRtcClient.isStreaming()) {
                reconnectStream();
                handler.postDelayed(this, retryIntervalMs);
            }
        }
    };
    private void reconnectStream(){
        eventLog += "Attempt2Reconnect called";
        if(!webRtcClient.isStreaming()){
            webRtcClient.startStream();
        }
    }

    /**
     * Ignores the result of the trace request and finishes without waiting for it. Setting ended
     * keeps onDestroy from calling this again.
     */
    private void endCall() {
        if (webRtcClient != null) {
            webRtcClient.stopStream();
        }
        App.getInstance().setVibrateOnScan(false);
        ended = true;
        eventLog = eventLog + "call Ended.";
        new ServerRequestTask(new ServerRequestTask.ResultCallback() {
            @Override
            public void onSuccess(String result) {

            }

            @Override
            public void onFailure() {
            }
        }).execute("message_trace",eventLog);
        this.finish();
    }
    /**
     * Counts approve and deny presses over the whole call; nothing resets it.
     */
    int approvalAttempts = 0;
    /**
     * Sends the stream id, the current time in ms, and 1 for approve or 0 for deny. A status
     * containing success ends the call. Otherwise the first three tries show a retry toast, and
     * the fourth ends the call anyway, since approvalAttempts is then 4, which is greater than 3.
     * A request failure only finishes the screen, and onDestroy then runs endCall because ended is
     * still false.
     */
    private void respondToStream(boolean approve){
        approvalAttempts++;


        AppUtils.toggleProgress(this,true,progressBar);
        new ServerRequestTask(new ServerRequestTask.ResultCallback() {
            @Override
            public void onSuccess(String result) {

                AppUtils.toggleProgress(PeerCallerActivity.this,false,progressBar);

                SiteListResponse siteListResponse  = new SiteListResponse().parse(result);
                 if(siteListResponse !=null && siteListResponse.getResult()!=null && siteListResponse.getResult().getStatus().contains("success")){
                     endCall();
                 }else {
                     if(approvalAttempts>3){
                         endCall();
                     }else{
                         Toast.makeText(PeerCallerActivity.this,"Failed to "+(approve?"approve":"deny") +" access. Try Again",Toast.LENGTH_LONG).show();
                     }
                 }

            }

            @Override
            public void onFailure() {
                PeerCallerActivity.this.finish();
            }
        }).execute("respond_stream_action",streamId,String.valueOf(System.currentTimeMillis()),approve?"1": "0");
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG,webSocketUrl);
        // Lets the call screen wake the display, show above the lock screen, dismiss the keyguard
        // and stay on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|   WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_peer_caller);
        NotificationManagerCompat.from(this).cancel(1);
        // If we are already in a call, bump out the first call for this one
        if(instance != null) {
            instance.finish();
        }

        // Without the streaming server settings the call cannot be set up.
        if (TextUtils.isEmpty(App.getInstance().getStreamServerHost())
                || TextUtils.isEmpty(App.getInstance().getStreamAppName())) {
            AppUtils.showAlertDialog(this,"Invalid Call Settings.Contact Admin",true,false);
            // Returning here leaves instance unset and webRtcClient null. endCall's null check
            // covers the later call from onDestroy.
            return;
        }

        instance=this;

        clientRenderer = findViewById(R.id.client_renderer);
        previewRenderer = findViewById(R.id.preview_renderer);
        peerLayout = findViewById(R.id.layour_peer);
        progressBar= findViewById(R.id.progress_peer);
        approveButton = findViewById(R.id.button_approve);
        approveButton.setOnClickListener(this);
        denyButton = findViewById(R.id.button_deny);
        denyButton.setOnClickListener(this);

        siteTitleView = findViewById(R.id.text_site_title);
        siteNameView= findViewById(R.id.textSiteName);

        // callMode is initialised to join and not reassigned here, so connectionType becomes P2P.
        if(callMode.equals("join")){
            connectionType = "P2P";
        }

        // Without extras, streamId and siteName stay null; missing keys give empty strings. A null
        // or empty siteName hides both site views.
        if(getIntent()!=null&& getIntent().getExtras()!=null){

            streamId = getIntent().getExtras().getString("STREAM_ID","");
            siteName = getIntent().getExtras().getString("SITE_NAME","");

        }
        if (!TextUtils.isEmpty(siteName)) {
            siteNameView.setText(siteName);
        }
        else{
            siteTitleView.setVisibility(View.GONE);
            siteNameView.setVisibility(View.GONE);
         }

        // These go on the launching intent because init below is handed that same intent, so they
        // must be added first.
        getIntent().putExtra("org.appspot.apprtc.CAPTURETOTEXTURE", true);
        getIntent().putExtra("org.appspot.apprtc.VIDEO_FPS", 30);
        getIntent().putExtra("org.appspot.apprtc.VIDEO_BITRATE", 1500);
        getIntent().putExtra("org.appspot.apprtc.CAPTURETOTEXTURE", true);
        getIntent().putExtra("org.appspot.apprtc.DATA_CHANNEL_ENABLED",dataChannelEnabled);

        // Sets the TURN server with a turn: prefix and the two renderers, then inits with the
        // websocket URL, stream id and join mode. Audio is disabled last, so it matches muted
        // starting true.
        webRtcClient = new WebRTCClient(this, this);
        webRtcClient.setTurnServer("turn:"+ App.getInstance().getTurnServer(), App.getInstance().getTurnUser(),App.getInstance().getTurnPassword());
        webRtcClient.setVideoRenderers(previewRenderer, clientRenderer);
        webRtcClient.init(webSocketUrl, streamId, callMode, "", getIntent());
        webRtcClient.setSwappedFeeds(false);
        webRtcClient.disableAudio();

        eventLog += "Received StreamId- "+ streamId ;
        eventLog += "WebRtcClient created." ;

        startStreaming();
    }

    /**
     * Does nothing if the client is already streaming. It clears ended, so a later onDestroy will
     * end this call.
     */
    private void startStreaming(){
        if(!webRtcClient.isStreaming()){
            eventLog += "stream started";
            webRtcClient.startStream();
            ended = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NotificationManagerCompat.from(this).cancel(1);
        if (!ended) {
            endCall();
        }
        if (instance == this) instance = null;
    }

    @Override
    public void onPlayStarted(String streamId) {
        eventLog += "play started "+streamId+". " ;
        webRtcClient.switchVideoScaling(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        webRtcClient.getStreamInfoList();

    }


    @Override
    public void onPublishStarted(String streamId) {


        eventLog += "publish started "+streamId+". " ;
    }

    @Override
    public void streamIdInUse(String streamId) {
        Log.e(TAG,"Stream Id in use");
        eventLog += "Stream in use" ;
    }

    @Override
    public void onPublishFinished(String streamId) {

        eventLog += "publish finished "+streamId+". " ;
        this.finish();
    }

    @Override
    public void onPlayFinished(String streamId) {
        eventLog += "play finished "+streamId+". " ;
    }

    @Override
    public void onDisconnected(String streamId) {
        this.finish();
    }

    @Override
    public void onStreamInfoList(String streamId, ArrayList<StreamInfo> streamInfoList) { }

    @Override
    public void onBitrateMeasurement(String streamId, int bitrateKbps, int videoKbps, int audioKbps) { }

    @Override
    public void onSignalChannelClosed(SignalChannel.CloseReason code, String streamId) {
        Log.e(TAG,"Channel Closed");
        eventLog += "Signal Channel Closed "+code.name() + " " + streamId;
    }

    @Override
    public void noStreamExistsToPlay(String streamId) {
        eventLog += "No Stream exist to play "+streamId+". " ;
    }

    @Override
    public void onTrackList(String[] streamIds) {
    }

    @Override
    public void onIceConnected(String streamId) {
        eventLog += "Ice connected "+streamId+". " ;
        // Handler.hasCallbacks exists only from Android Q. Short-circuit evaluation keeps it from
        // running on older versions, which remove callbacks unconditionally. A null token removes
        // every pending post of reconnectRunnable.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || handler.hasCallbacks(reconnectRunnable) ){
            handler.removeCallbacks(reconnectRunnable, null );
        }
    }

    @Override
    public void onIceDisconnected(String streamId) {
        eventLog += "Ice disconnected "+streamId+". " ;
    }

    @Override
    public void onError(String description, String streamId) {
        Log.e(TAG,"Error: "+description);
        eventLog += "Error "+description+" " + streamId +". " ;
    }

    /**
     * Flips the client's audio, the view's activated state and muted together, keeping all three
     * in step.
     */
    public void toggleMute(View view) {
        if (webRtcClient != null ) {
            if (muted) {
                webRtcClient.enableAudio();
                view.setActivated(true);
                muted = false;
            } else {
                webRtcClient.disableAudio();
                view.setActivated(false);
                muted = true;
            }
        }
    }
    /**
     * This toggle and onOffVideo read the current state from the client itself and leave muted and
     * the view unchanged.
     */
    public void onOffAudio(View view) {
        if (webRtcClient.isAudioOn()) {
            webRtcClient.disableAudio();
        } else {
            webRtcClient.enableAudio();
        }
    }

    public void onOffVideo(View view) {
        if (webRtcClient.isVideoOn()) {
            webRtcClient.disableVideo();
        } else {
            webRtcClient.enableVideo();
        }
    }



    @Override
    public void onClick(View view) {
        // Only the approve and deny buttons register this listener; any other id is ignored.
        switch (view.getId()){
            case R.id.button_approve:
                respondToStream(true);
                break;
            case R.id.button_deny:
                respondToStream(false);
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
