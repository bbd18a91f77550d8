/*
 * Full-screen WebView that plays a WebRTC stream page and can appear over the lock screen.
 * onCreate reads the stream ID and site name from the intent and, when the app-wide state lacks
 * them, restores the user ID and the lock preferences. It then stops the ringtone, builds the
 * player URL from the server URL, and loads it. An optional call timeout runs cancelPublishing()
 * in the page when it expires. The page can close the activity through the AndroidFunction bridge.
 * onDestroy cancels the timer and publishing, destroys the WebView, removes notification 1, and
 * clears the static instance.
 */
package com.belderen.wmsenshub_enterprise.activity;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import com.belderen.wmsenshub_enterprise.App;
import com.belderen.wmsenshub_enterprise.R;
import com.belderen.wmsenshub_enterprise.services.AppUtils;

public class WebRtcStream extends AppCompatActivity {
    /**
     * Set in onCreate and cleared in onDestroy only when it still points at this activity, so an
     * older instance being torn down cannot wipe a newer one.
     */
    public static Activity instance;
    CountDownTimer timer;
    private WebView webView;
    private TextView siteNameView;
    private TextView siteHeadView;

    /**
     * Registered as AndroidFunction; finishActivity is its only method marked callable from page
     * script.
     */
    public class JavascriptBridge {
        Context context;

        JavascriptBridge(Context context) {
            this.context = context;
        }

        /**
         * WebView calls JavascriptInterface methods on a background thread, not the UI thread.
         */
        @JavascriptInterface
        public void finishActivity() {
            finish();
        }
    }

    private void cancelPublishing() {
        // Calls a function the loaded page must define; the returned value is ignored.
        webView.evaluateJavascript("cancelPublishing();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
            }
        });
    }

    private void configureWebView(WebView wv) {
        WebSettings webSettings = wv.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDisplayZoomControls(false);
        // Remote debugging of web contents is switched on only for debuggable builds.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        wv.setWebViewClient(new WebViewClient());
    }

    private void showOverLockScreen() {
        // From Android 8.1 (O_MR1) the activity methods and a keyguard dismiss request are used;
        // older releases use the equivalent window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).requestDismissKeyguard(this, null);
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    private void startTimer() {
        // The timeout is in seconds; zero or less creates no timer, so the stream runs until
        // closed. For example, 30 gives 30000 ms with one-second ticks.
        if (App.getInstance().getCallTimeoutSeconds() > 0) {
            // Multiplying by 1000L keeps the product in long arithmetic.
            this.timer = new CountDownTimer(App.getInstance().getCallTimeoutSeconds() * 1000L, 1000L) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    cancelPublishing();
                }
            };
        }
        if (this.timer != null) {
            this.timer.start();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Placed before super.onCreate so the lock-screen behaviour is set before the content view
        // is attached.
        showOverLockScreen();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_rtc);
        instance = this;
        this.webView = findViewById(R.id.webview_webrtc);

        String streamUrl = "";
        String streamId = "";
        String siteName = "";
        if (getIntent() != null && getIntent().getExtras() != null) {
            streamId = getIntent().getExtras().getString("STREAM_ID", "");
            siteName = getIntent().getExtras().getString("SITE_NAME", "");
        }
        // An empty user ID is restored from app prefs, where both the key and the stored value are
        // AES-GCM encrypted.
        if (App.getInstance().getCurrentUserId() == null || TextUtils.isEmpty(App.getInstance().getCurrentUserId())) {
            String serialNumber = AppUtils.aesGcmDecrypt(App.getInstance().getAppPrefs().getString(AppUtils.aesGcmEncrypt("userid"), ""));
            App.getInstance().setCurrentUserId(serialNumber);
        }
        if (App.getInstance().getLockPrefs() == null) {
            // The lock prefs file is named after the encrypted user ID; mode 0 is MODE_PRIVATE.
            App.getInstance().setLockPrefs(getSharedPreferences(AppUtils.aesGcmEncrypt(App.getInstance().getCurrentUserId()), 0));
        }
        // Without a stream ID no URL is built, so nothing loads, but the bridge, settings and
        // timer are still set up below.
        if (!TextUtils.isEmpty(streamId)) {
            if (App.getInstance().getRingtone() != null) {
                App.getInstance().getRingtone().stop();
            }
            if (!TextUtils.isEmpty(siteName)) {
                this.siteHeadView = findViewById(R.id.text_site_head);
                this.siteNameView = findViewById(R.id.text_site_name);
                this.siteNameView.setText(siteName);
                this.siteHeadView.setVisibility(View.VISIBLE);
                this.siteNameView.setVisibility(View.VISIBLE);
            }
            if (!TextUtils.isEmpty(App.getInstance().getServerUrl())) {
                // A server URL ending in "/" is used as is; otherwise a single "/" is inserted
                // before webrtc/player.html, and the user ID and stream ID fill the query.
                if (App.getInstance().getServerUrl().substring(App.getInstance().getServerUrl().length() - 1).equals("/")) {
                    streamUrl = App.getInstance().getServerUrl() + String.format("webrtc/player.html?1=1&userId=%s&streamId=%s", App.getInstance().getCurrentUserId(), streamId);
                } else {
                    streamUrl = App.getInstance().getServerUrl() + "/" + String.format("webrtc/player.html?1=1&userId=%s&streamId=%s", App.getInstance().getCurrentUserId(), streamId);
                }
            }
        }
        // Registered before loading so page script can reach AndroidFunction.
        this.webView.addJavascriptInterface(new JavascriptBridge(this), "AndroidFunction");
        if (!TextUtils.isEmpty(streamUrl)) {
            this.webView.loadUrl(streamUrl);
            this.webView.reload();
        }
        configureWebView(this.webView);
        // Camera and microphone requests from the page arrive here and are answered on the UI
        // thread.
        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest permissionRequest) {
                WebRtcStream.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Media access is granted only to the streaming page's origin
                                if (permissionRequest.getOrigin().toString().equals("https://sandbox.example/")) {
                                    permissionRequest.grant(permissionRequest.getResources());
                                } else {
                                    permissionRequest.deny();
                                }
                            }
                        });
            }
        });
        startTimer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The countdown is cancelled first so its onFinish cannot run against the WebView
        // destroyed below.
        if (this.timer != null) this.timer.cancel();
        cancelPublishing();
        this.webView.destroy();
        // Removes this app's notification with ID 1 when the stream screen closes.
        NotificationManagerCompat.from(this).cancel(1);
        if (instance == this) instance = null;
    }
}
