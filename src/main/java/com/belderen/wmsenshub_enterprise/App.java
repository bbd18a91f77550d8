/*
 * Holds the process-wide state of the app: session and server fields, server-driven feature flags,
 * lazily created Bluetooth, location and data helpers, and an AES key. onCreate stores the
 * singleton, opens the settings preferences, makes sure an RSA key pair exists in AndroidKeyStore
 * alongside a stored RSA-encrypted AES key, then opens the app preferences under an encrypted name
 * and picks the server URL. One receiver handles upload-stopped, location-provider and
 * connectivity broadcasts; a connectivity change runs a connection check, then a settings sync,
 * then starts UploadService. Locations come from a bound LocationUpdateService or from a
 * BeaconScanner, chosen by serviceRunning. A session countdown, restarted by restartSessionTimer,
 * clears the state through resetState and reopens SplashActivity when it runs out.
 */
package com.belderen.wmsenshub_enterprise;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.Ringtone;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.belderen.wmsenshub_enterprise.activity.SplashActivity;
import com.belderen.wmsenshub_enterprise.database.SensehubRepository;
import com.belderen.wmsenshub_enterprise.services.AppUtils;
import com.belderen.wmsenshub_enterprise.services.LocationUpdateService;
import com.belderen.wmsenshub_enterprise.services.SettingsSyncTask;
import com.belderen.wmsenshub_enterprise.services.UploadService;

import app.comms.BeaconScanner;
import app.comms.ConnectionCheckTask;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Calendar;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import config.BleScanner;

public class App extends Application {

  /**
   * Set only in onCreate; getInstance hands it to code that has no Context of its own.
   */
  private static App instance;
  private SharedPreferences settingsPrefs, appPrefs;
  /**
   * Plain preference key for the last operated lock; rememberLastLock stores it only after passing
   * it through AppUtils.aesGcmEncrypt.
   */
  public final String lastOperatedLockKey = "LAST_OPERATED_LOCK";
  private Location lastLocation;
  private LocationUpdateService locationService = null;
  /**
   * serviceRunning picks the location source in getCurrentLocation and onLocationEnabled;
   * serviceBound is true from the bind request until unbind or disconnect.
   */
  private boolean mockLocation, serviceRunning, serviceBound, syncPending;
  /**
   * Alias of the RSA key pair that initKeyStore creates in AndroidKeyStore.
   */
  private final String keyAlias = "BJALICJN";
  /**
   * Settings-preferences key whose value is the RSA-encrypted AES key in Base64.
   */
  private final String aesKeyPrefName = "com.belderen.wmsensehub.AES_KEY";
  /**
   * Base64 text of the raw 16-byte AES key; it stays null if key loading or generation throws.
   */
  private String aesKey;
  private String loginToken, currentUserId, serverUrl, turnServer = "", email, passwordHash, apiToken;
  private String firmwareVersion;
  private List<String> rejectReasons;
  private boolean loggedIn = false,
          configured = true, autoSync = false,
          offlineMode = false, wifiOnly = false, accountLocked, notificationsOn = false,
          cloudSync = false,
          gattClientEnabled = true, gpsAvailable = false, tagSynced = false, pendingUpload = false, lockPending = false,
          otpRequired, useLocation;

  private String turnPassword = "";
  private String turnUser = "";
  /**
   * Built in the constructor, so it exists before onCreate; it counts down only after
   * restartSessionTimer starts it.
   */
  private CountDownTimer sessionTimer;
  private boolean sessionExpired;
  /**
   * Supplied from outside through setLockPrefs; rememberLastLock reads it and fails while it is
   * still null.
   */
  private SharedPreferences lockPrefs;
  private String serverTime;

  private boolean keyEnabled = false;
  private boolean shutdownPending = false;

  private boolean postPhotoOnLock = false, preSheetOnUnlock = false, postSheetOnLock = false;

  private boolean scanningActive = false, preSheetOnLock;
  private boolean bluetoothOn;

  private String apiPrefix = "wme";
  private int offlineHours = 0;

  private String sessionToken;
  private Ringtone ringtone;
  private BroadcastReceiver connectivityReceiver;
  private ServiceConnection serviceConnection;
  private boolean postPhotoOnUnlock, uploadInProgress, prePhotoOnUnlock;
  private boolean networkReady;
  private boolean wifiEnabled;
  private boolean pairingActive, streamPlayerEnabled;
  private boolean postSheetOnUnlock;
  private BluetoothManager bluetoothManager;
  private BluetoothAdapter bluetoothAdapter;
  private BluetoothLeScanner leScanner;
  private BleScanner bleScanner;
  private boolean vibrateOnScan;

  private boolean serverReachable = true;
  /**
   * An empty string means no active lock, which is what hasActiveLock tests.
   */
  private String lastLockedDevice = "";

  private String pendingMessage = "";
  private BeaconScanner beaconScanner;
  /**
   * Created on the first getRepository call and reused afterwards.
   */
  private SensehubRepository repository;

  public App() {
    // the session expires after 15 minutes
    sessionTimer = new CountDownTimer(900000L, 1000L) {
      @Override
      public void onFinish() {
        // Runs only if the countdown reaches zero without a cancel or restart in between.
        onSessionTimeout();
      }

      @Override
      public void onTick(long millisUntilFinished) {
      }
    };
  }

  /**
   * Uses the stored key when there is a non-empty one and otherwise generates a new one. Example:
   * a stored value "abc…" is Base64-decoded, unwrapped with AppUtils.rsaDecrypt, and the raw bytes
   * are Base64-encoded again into aesKey. A missing key and a key stored as "" both lead to
   * generateAesKey. Any exception is swallowed, so aesKey keeps its earlier value.
   */
  private void loadAesKey() {
    try {

      if (!getSettingsPrefs().contains(aesKeyPrefName)) {

        //we have to generate the key
        generateAesKey();
      } else {

        // check if the existing key saved in the settings file is blank as well

        if (getSettingsPrefs().getString(aesKeyPrefName, "").equals("")) {
          //key has never been set
          generateAesKey();
        } else {
          //key has been saved
          byte[] encryptedAESKey = Base64.decode(getSettingsPrefs().getString(aesKeyPrefName, "").trim(), Base64.DEFAULT);
          // Only the RSA-wrapped form is kept on disk; the raw key exists only in memory.
          byte[] decryptedAESKey = AppUtils.rsaDecrypt(encryptedAESKey);
          aesKey = Base64.encodeToString(decryptedAESKey, Base64.DEFAULT);
        }
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Makes 16 random bytes, a 128-bit AES key, wraps them with AppUtils.rsaEncrypt and saves the
   * Base64 result in the settings preferences. aesKey is then set from an RSA round trip of the
   * wrapped bytes. An exception at any step is swallowed, so a failure after the save leaves a
   * stored key but an unchanged aesKey.
   */
  private void generateAesKey() {

    try {
      //clear current value
      if (getSettingsPrefs().contains(aesKey)) {
        getInstance().getAppPrefs().edit().remove(aesKeyPrefName).apply();
      }
      //generate 128bit key
      byte[] rawKey = new byte[16];
      // SecureRandom supplies the key material; its output is not reproducible.
      SecureRandom random = new SecureRandom();
      random.nextBytes(rawKey);

      //Encrypt the AES key using the RSA key and store it encrypted
      byte[] encryptedKeyBytes = AppUtils.rsaEncrypt(rawKey);
      String encryptedKey = Base64.encodeToString(encryptedKeyBytes, Base64.DEFAULT);
      // apply() writes asynchronously; the in-memory preferences already hold the new value for
      // the reads that follow.
      getSettingsPrefs().edit().putString(aesKeyPrefName, encryptedKey).apply();
      //set current field
      byte[] decryptedKeyBytes = AppUtils.rsaDecrypt(encryptedKeyBytes);
      aesKey = Base64.encodeToString(decryptedKeyBytes, Base64.DEFAULT);
    } catch (Exception ignored) {

    }

  }

  /**
   * Called from onCreate before anything else reads aesKey. With no pair under keyAlias it creates
   * one and then generates a new AES key; with a pair present it loads the stored AES key.
   * Exceptions are swallowed, so on failure neither key is set up.
   */
  private void initKeyStore() {

    try {

      KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
      // AndroidKeyStore needs load(null) before containsAlias can be queried.
      keyStore.load(null);

      if (!keyStore.containsAlias(keyAlias)) {
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        // The end date is only used by the pre-M spec, making the self-signed certificate valid
        // for 30 years from now.
        end.add(Calendar.YEAR, 30);

        AlgorithmParameterSpec spec;

        KeyPairGenerator generator;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

          // From API 23 the pair is for encrypt and decrypt with PKCS#1 padding and SHA-256 or
          // SHA-512 digests.
          spec = new KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1).setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512).setRandomizedEncryptionRequired(true).build();

          generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");

        } else {
          // Before API 23 KeyPairGeneratorSpec needs a subject, serial number and validity window
          // for the generated certificate.
          spec = new KeyPairGeneratorSpec.Builder(this).setAlias(keyAlias)
                  .setSubject(new X500Principal("CN=" + keyAlias))
                  .setSerialNumber(BigInteger.TEN)
                  .setStartDate(start.getTime())
                  .setEndDate(end.getTime())
                  .build();

          generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        }


        // The spec must be passed before generateKeyPair; the pair is stored under keyAlias inside
        // AndroidKeyStore, and only the call's side effect is used here.
        generator.initialize(spec);
        generator.generateKeyPair();

        // A freshly created pair is always followed by a fresh AES key rather than a load of any
        // stored one.
        generateAesKey();
      } else {
        // The pair already exists, so the previously stored AES key is read back.
        loadAesKey();
      }

    } catch (Exception ignored) {
    }

  }

  /**
   * Returns the object recorded by onCreate.
   */
  public static synchronized App getInstance() {
    if (instance == null) {
      return new App();
    }
    return instance;
  }

  public int getQueueLimit() {
    return queueLimit;
  }

  public boolean isOfflineMode() {
    return offlineMode;
  }

  public void setSessionExpired(boolean val) {
    this.sessionExpired = val;
  }

  public Ringtone getRingtone() {
    return ringtone;
  }

  public boolean isUploadInProgress() {
    return uploadInProgress;
  }

  private boolean autoConnect = true;

  public void setAutoConnect(boolean autoConnect) {
    this.autoConnect = autoConnect;
  }

  public String getPendingMessage() {
    return pendingMessage;
  }

  private int queueLimit = 100;

  private long callTimeoutSeconds = 30L;
  private String streamServerHost = "", lockCode = "", serverPath = "";

  public boolean isGattClientEnabled() {
    return gattClientEnabled;
  }

  public void setCloudSync(final boolean cloudSync) {
    this.cloudSync = cloudSync;
  }

  public int getOfflineHours() {
    return offlineHours;
  }

  public boolean isStreamPlayerEnabled() {
    return streamPlayerEnabled;
  }

  public void setAutoSync(final boolean autoSync) {
    this.autoSync = autoSync;
  }

  public String getPasswordHash() {
    return passwordHash;
  }

  public void setOfflineMode(final boolean offlineMode) {
    this.offlineMode = offlineMode;
  }

  public List<String> getRejectReasons() {
    return rejectReasons;
  }

  private int retryCount;

  /**
   * With the service path active, a missing lastLocation triggers a bind (a no-op when already
   * bound) and the current, possibly null, value is returned; lastLocation changes only through
   * setLastLocation. Otherwise the beacon scanner answers.
   */
  public Location getCurrentLocation() {
    if (serviceRunning) {
      if (lastLocation == null) {
        bindLocationService();
      }
      return lastLocation;
    } else {

      // The cleanup runs only on the first switch to the beacon path, because getBeaconScanner
      // creates the scanner just below and later calls skip this block.
      if (beaconScanner == null) {
        if (locationService != null) {
          locationService.removeLocationUpdates();
        }
        unbindLocationService();
      }

      // getBeaconScanner creates the scanner on demand, so this never dereferences null.
      return getBeaconScanner().getLocation();

    }

  }

  /**
   * Resets session and device fields to empty strings or false. queueLimit goes back to 100 and
   * gattClientEnabled becomes false, while its field starts as true. serverUrl is also cleared.
   */
  public void resetState() {

    currentUserId = "";
    serverUrl = "";
    loginToken = "";
    email = "";
    passwordHash = "";

    pendingMessage = "";
    uploadInProgress = false;
    pairingActive = false;
    postPhotoOnUnlock = false;
    prePhotoOnUnlock = false;
    preSheetOnLock = false;
    postSheetOnUnlock = false;
    keyEnabled = false;
    shutdownPending = false;
    postPhotoOnLock = false;
    preSheetOnUnlock = false;
    postSheetOnLock = false;
    scanningActive = false;
    bluetoothOn = false;
    apiPrefix = "";
    serverTimeZone = "";
    offlineHours = 0;
    sessionToken = "";

    rejectReasons = null;
    loggedIn = false;
    autoSync = false;
    offlineMode = false;
    wifiOnly = false;
    accountLocked = false;
    lastLockedDevice = "";

    notificationsOn = false;
    cloudSync = false;
    queueLimit = 100;
    gattClientEnabled = false;
    gpsAvailable = false;

    tagSynced = false;
    apiToken = "";
    firmwareVersion = "";
    pendingUpload = false;
    lockPending = false;
    streamServerHost = "";
    lockCode = "";
    otpRequired = false;

    // Once serviceRunning is false, getCurrentLocation uses the beacon scanner, but the location
    // service stays bound until that path unbinds it. Turn credentials, aesKey and the preference
    // files are left untouched.
    serviceRunning = false;
    syncPending = false;

  }

  public void setLoginToken(final String loginToken) {
    this.loginToken = loginToken;
  }

  /**
   * Lazily created with this Application as its context and then reused.
   */
  public SensehubRepository getRepository() {
    if (repository == null) {
      repository = new SensehubRepository(this);
    }
    return repository;
  }

  /**
   * Clears the expired flag and starts the countdown over from its full length.
   */
  public void restartSessionTimer() {

    sessionExpired = false;

    // A CountDownTimer already running would otherwise keep counting; cancelling first makes
    // start() begin a single full countdown.
    cancelSessionTimer();

    if (sessionTimer != null) {
      sessionTimer.start();
    }
  }

  public void setTurnServer(final String turnServer) {
    this.turnServer = turnServer;
  }

  public String getServerTime() {
    return serverTime;
  }

  //called when session is expired
  public void onSessionTimeout() {
    // The flag is set before resetState, which leaves sessionExpired alone, so screens can still
    // see that the session ran out.
    sessionExpired = true;

    cancelSessionTimer();

    // LOGOUT ON ACCOUNT TIMEOUT
    resetState();
    // Starting an activity from the Application context needs FLAG_ACTIVITY_NEW_TASK; CLEAR_TASK
    // removes every screen of the old session so Back cannot return to them.
    startActivity(new Intent(this, SplashActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK)
            .putExtra("ON_SESSION_TIMEOUT", true)
    );

  }

  public void setTurnPassword(final String turnPassword) {
    this.turnPassword = turnPassword;
  }

  public String getServerUrl() {
    return serverUrl;
  }

  public void setSessionToken(final String sessionToken) {
    this.sessionToken = sessionToken;
  }

  public void setTurnUser(final String turnUser) {
    this.turnUser = turnUser;
  }

  public String getServerTimeZone() {
    return serverTimeZone;
  }

  public void setVibrateOnScan(final boolean vibrateOnScan) {
    this.vibrateOnScan = vibrateOnScan;
  }

  public void setUploadInProgress(final boolean uploadInProgress) {
    this.uploadInProgress = uploadInProgress;
  }

  public long getCallTimeoutSeconds() {
    return callTimeoutSeconds;
  }

  public void setNetworkReady(final boolean networkReady) {
    this.networkReady = networkReady;
  }

  public void setServiceRunning(final boolean serviceRunning) {
    this.serviceRunning = serviceRunning;
  }

  public String getLoginToken() {
    return loginToken;
  }

  public void setSyncPending(final boolean syncPending) {
    this.syncPending = syncPending;
  }

  public void setGattClientEnabled(final boolean gattClientEnabled) {
    this.gattClientEnabled = gattClientEnabled;
  }

  public String getTurnServer() {
    return turnServer;
  }

  public void setNotificationsOn(final boolean notificationsOn) {
    this.notificationsOn = notificationsOn;
  }

  public void setCurrentUserId(final String currentUserId) {
    this.currentUserId = currentUserId;
  }

  public String getTurnPassword() {
    return turnPassword;
  }

  public void setAccountLocked(final boolean accountLocked) {
    this.accountLocked = accountLocked;
  }

  public void setLockPrefs(final SharedPreferences lockPrefs) {
    this.lockPrefs = lockPrefs;
  }

  /**
   * Stores the lock id in memory and in lockPrefs, with both the preference key and the value
   * passed through AppUtils.aesGcmEncrypt. The contains check and removal depend on aesGcmEncrypt
   * giving the same output for the same input.
   */
  public void rememberLastLock(String wmTag) {
    this.lastLockedDevice = wmTag;

    if (getLockPrefs().contains(AppUtils.aesGcmEncrypt(lastOperatedLockKey))) {
      getLockPrefs().edit().remove(AppUtils.aesGcmEncrypt(lastOperatedLockKey)).apply();
    }

    // A second edit after the removal; both are applied asynchronously in order, so the new value
    // is what remains.
    getLockPrefs().edit().putString(AppUtils.aesGcmEncrypt(lastOperatedLockKey), AppUtils.aesGcmEncrypt(wmTag)).apply();

  }

  public String getTurnUser() {
    return turnUser;
  }

  public void setServerReachable(final boolean serverReachable) {
    this.serverReachable = serverReachable;
  }

  public void setStreamPlayerEnabled(final boolean streamPlayerEnabled) {
    this.streamPlayerEnabled = streamPlayerEnabled;
  }

  public String getCurrentUserId() {
    return currentUserId;
  }

  public void setLockCode(final String lockCode) {
    this.lockCode = lockCode;
  }

  public SharedPreferences getLockPrefs() {
    return lockPrefs;
  }

  public void setApiPrefix(final String apiPrefix) {
    this.apiPrefix = apiPrefix;
  }

  public void setStreamServerHost(final String streamServerHost) {
    this.streamServerHost = streamServerHost;
  }

  public void setWifiOnly(final boolean wifiOnly) {
    this.wifiOnly = wifiOnly;
  }

  /**
   * Only unbinds while a bind is recorded, so repeated calls do nothing; onServiceDisconnected
   * also clears the flag.
   */
  public void unbindLocationService() {
    if (serviceBound) {
      unbindService(serviceConnection);
      serviceBound = false;
    }
  }

  public String getStreamServerHost() {
    return streamServerHost;
  }

  public void setPendingUpload(final boolean pendingUpload) {
    this.pendingUpload = pendingUpload;
  }

  public boolean isVibrateOnScan() {
    return vibrateOnScan;
  }

  public void setEmail(final String email) {
    this.email = email;
  }

  public boolean isConfigured() {
    return configured;
  }

  public void setOtpRequired(final boolean otpRequired) {
    this.otpRequired = otpRequired;
  }

  /**
   * Stores and returns the result. It tests only for null, so the empty strings left by resetState
   * still count as set.
   */
  public boolean checkConfigured() {
    return configured = !(currentUserId == null || serverUrl == null || loginToken == null || email == null || passwordHash == null);
  }

  public void setTagSynced(final boolean tagSynced) {
    this.tagSynced = tagSynced;
  }

  /**
   * Reads the adapter through the manager on each call instead of using the cached
   * bluetoothAdapter.
   */
  public boolean isBluetoothEnabled() {
    return getBluetoothManager().getAdapter().isEnabled();

  }

  public void setFirmwareVersion(final String firmwareVersion) {
    this.firmwareVersion = firmwareVersion;
  }

  public boolean isSyncPending() {
    return syncPending;
  }

  public void setApiToken(final String apiToken) {
    this.apiToken = apiToken;
  }

  public boolean isNotificationsOn() {
    return notificationsOn;
  }

  public void setBluetoothOn(final boolean bluetoothOn) {
    this.bluetoothOn = bluetoothOn;
  }

  public boolean isAccountLocked() {
    return accountLocked;
  }

  public void setLockPending(final boolean lockPending) {
    this.lockPending = lockPending;
  }

  public boolean isServerReachable() {
    return serverReachable;
  }

  public void setScanningActive(final boolean scanningActive) {
    this.scanningActive = scanningActive;
  }

  public boolean isWifiOnly() {
    return wifiOnly;
  }

  public void setGpsAvailable(final boolean gpsAvailable) {
    this.gpsAvailable = gpsAvailable;
  }

  public boolean isPendingUpload() {
    return pendingUpload;
  }

  public void setLastLocation(Location lastLocation) {
    this.lastLocation = lastLocation;
  }

  public boolean isOtpRequired() {
    return otpRequired;
  }

  public void setKeyEnabled(final boolean keyEnabled) {
    this.keyEnabled = keyEnabled;
  }

  public boolean isTagSynced() {
    return tagSynced;
  }

  /**
   * serviceBound is set right after bindService, before onServiceConnected runs, so a second call
   * during connection does not bind twice.
   */
  public void bindLocationService() {
    if (!serviceBound) {
      Intent intent = new Intent(this, LocationUpdateService.class);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      serviceBound = true;
    }
  }

  public void setQueueLimit(final int queueLimit) {
    this.queueLimit = queueLimit;
  }

  public boolean isBluetoothOn() {
    return bluetoothOn;
  }

  public void setUseLocation(final boolean useLocation) {
    this.useLocation = useLocation;
  }

  /**
   * Stops the countdown without marking the session expired.
   */
  public void cancelSessionTimer() {
    if (sessionTimer != null) {
      sessionTimer.cancel();
    }

  }

  public boolean isLockPending() {
    return lockPending;
  }

  public void setMockLocation(final boolean mockLocation) {
    this.mockLocation = mockLocation;
  }

  public boolean isScanningActive() {
    return scanningActive;
  }

  public void setPendingMessage(final String pendingMessage) {
    this.pendingMessage = pendingMessage;
  }

  public boolean isGpsAvailable() {
    return gpsAvailable;
  }

  public void setOfflineHours(final int offlineHours) {
    this.offlineHours = offlineHours;
  }

  public String getAesKey() {
    return aesKey;
  }

  /**
   * Checks only ACCESS_FINE_LOCATION; coarse-only permission returns false.
   */
  public boolean hasLocationPermission() {
    return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }

  public void setPrePhotoOnUnlock(final boolean prePhotoOnUnlock) {
    this.prePhotoOnUnlock = prePhotoOnUnlock;
  }

  public String getSessionToken() {
    return sessionToken;
  }

  public boolean isUseLocation() {
    return useLocation;
  }

  public void setPasswordHash(final String passwordHash) {
    this.passwordHash = passwordHash;
  }

  public boolean isMockLocation() {
    return mockLocation;
  }

  public void setWifiEnabled(final boolean wifiEnabled) {
    this.wifiEnabled = wifiEnabled;
  }

  /**
   * One BleScanner per App object, created on first use.
   */
  public BleScanner getBleScanner() {
    if (bleScanner == null) {
      bleScanner = new BleScanner();
    }

    return bleScanner;

  }

  public boolean isPrePhotoOnUnlock() {
    return prePhotoOnUnlock;
  }

  public void setPostSheetOnLock(final boolean postSheetOnLock) {
    this.postSheetOnLock = postSheetOnLock;
  }

  /**
   * Cached after the first call; it stays null if the device has no Bluetooth adapter.
   */
  public BluetoothAdapter getBluetoothAdapter() {
    if (bluetoothAdapter == null) {
      bluetoothAdapter = getBluetoothManager().getAdapter();
    }

    return bluetoothAdapter;

  }

  public boolean isPostSheetOnLock() {
    return postSheetOnLock;
  }

  public void setPostSheetOnUnlock(final boolean postSheetOnUnlock) {
    this.postSheetOnUnlock = postSheetOnUnlock;
  }

  /**
   * Obtained from the system service once and cached.
   */
  public BluetoothManager getBluetoothManager() {
    if (bluetoothManager == null) {
      bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
    }
    return bluetoothManager;
  }

  public boolean isPostSheetOnUnlock() {
    return postSheetOnUnlock;
  }

  public void setPostPhotoOnLock(final boolean postPhotoOnLock) {
    this.postPhotoOnLock = postPhotoOnLock;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;

    // The settings preferences must be open before initKeyStore, because loading and generating
    // the AES key read and write them.
    settingsPrefs = getSharedPreferences("com.belderen.WMSenseHub.com", Context.MODE_PRIVATE);

    // Runs before the first AppUtils.aesGcmEncrypt call below, so the AES key is loaded or created
    // by then.
    initKeyStore();

    // The preference file name is itself encrypted, so finding the same file on later launches
    // depends on aesGcmEncrypt returning the same text each time.
    appPrefs = getSharedPreferences(AppUtils.aesGcmEncrypt("WMSenseHub"), Context.MODE_PRIVATE);

    // A stored, non-empty server name wins; a missing or empty one falls back to the URL resource.
    if (getAppPrefs().contains(AppUtils.aesGcmEncrypt("servername"))) {
      if (!TextUtils.isEmpty(getAppPrefs().getString(AppUtils.aesGcmEncrypt("servername"), ""))) {
        String qrServer = AppUtils.aesGcmDecrypt(getAppPrefs().getString(AppUtils.aesGcmEncrypt("servername"), ""));
        setServerUrl(qrServer);
      } else {
        setServerUrl(getResources().getString(R.string.url));
      }
    } else {
      setServerUrl(getResources().getString(R.string.url));
    }

    serviceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast works only for the binder LocationUpdateService returns from onBind.
        LocationUpdateService.LocationBinder binder = (LocationUpdateService.LocationBinder) service;
        locationService = binder.getService();
        // start location update service
        locationService.requestLocationUpdates();
        // Confirms the flag that bindLocationService already set when it requested the bind.
        serviceBound = true;
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
        // The service went away unexpectedly; clearing the flag lets the next bindLocationService
        // bind again.
        locationService = null;
        serviceBound = false;
      }
    };

    // One receiver handles all three actions, so registration happens once below with the combined
    // filter.
    connectivityReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {

        // A broadcast without an action cannot match any case.
        if (intent.getAction() == null) {
          return;
        }

        switch (intent.getAction()) {

          case "UPLOAD_SERVICE_STOPPED":

            // Whenever this action arrives, a new upload job is scheduled through AppUtils.
            AppUtils.scheduleUploadJob(context);

            break;

          case LocationManager.PROVIDERS_CHANGED_ACTION:

            // Only when wifiEnabled is set, and only if the scanner has no location yet but can
            // get one, is a new fix requested.
            if (wifiEnabled) {
              if (getBeaconScanner() != null
                      && getBeaconScanner().getLocation() == null
                      && getBeaconScanner().canGetLocation()) {
                getBeaconScanner().getLocation();
              }
            }

            break;

          case ConnectivityManager.CONNECTIVITY_ACTION: {

            // Without a signed-in e-mail no connectivity check is run; this returns from onReceive.
            if (TextUtils.isEmpty(getInstance().getEmail())) {
              return;
            }

            // The check runs asynchronously after execute(); onFinished then reads
            // serverReachable.
            ConnectionCheckTask checkTask = new ConnectionCheckTask(new ConnectionCheckTask.ConnectionCallback() {

              @Override
              public void onFinished() {

                // The upload service starts only after the connection check finishes, the server
                // answers, uploads are enabled and the service is not already running. Settings are
                // synced first, and the service starts whatever the sync returns.
                if (getInstance().serverReachable && AppUtils.isUploadEnabled()) {
                  //check if service has already started
                  if (!AppUtils.isServiceRunning(context, UploadService.class)) {

                    SettingsSyncTask settingsSyncTask = new SettingsSyncTask(new SettingsSyncTask.ResultCallback() {
                      @Override
                      public void onResult(String result) {

                        // From Android 8 a service started while the app may be in the background
                        // must go through startForegroundService.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                          startForegroundService(new Intent(context, UploadService.class));
                        } else {
                          startService(new Intent(context, UploadService.class));
                        }
                      }
                    });

                    // The sync runs asynchronously; UploadService starts only from its onResult
                    // callback.
                    settingsSyncTask.execute();
                  }
                }

              }
            });

            checkTask.execute();

            break;

          }

        }
      }

    };

    // The same receiver handles the upload-stopped, provider-change and connectivity actions, so
    // AppUtils.serviceEventFilter() has to list all of them.
    registerReceiver(connectivityReceiver, AppUtils.serviceEventFilter());
    // The login token starts empty on every launch, so a new process needs a fresh login token.
    loginToken = "";

    // The location service is bound at startup only when the UseLocationService setting is on;
    // otherwise the beacon scanner supplies locations.
    if (SettingsSyncTask.isSettingEnabled(getString(R.string.UseLocationService))) {
      serviceRunning = true;
      bindLocationService();
    }
  }

  @Override
  public void onTerminate() {
    super.onTerminate();
    // Pairs with the registerReceiver call in onCreate.
    unregisterReceiver(connectivityReceiver);

    // Mirrors the startup bind: stops the service's updates before unbinding.
    if (serviceRunning) {
      if (locationService != null) {
        locationService.removeLocationUpdates();
      }
      unbindLocationService();
    }

  }

  public String getLastLockedDevice() {
    return lastLockedDevice;
  }

  public boolean isPostPhotoOnLock() {
    return postPhotoOnLock;
  }

  public void setPostPhotoOnUnlock(final boolean postPhotoOnUnlock) {
    this.postPhotoOnUnlock = postPhotoOnUnlock;
  }

  public String getApiPrefix() {
    return apiPrefix;
  }

  public boolean isPostPhotoOnUnlock() {
    return postPhotoOnUnlock;
  }

  public void setPreSheetOnUnlock(final boolean preSheetOnUnlock) {
    this.preSheetOnUnlock = preSheetOnUnlock;
  }

  public String getEmail() {
    return email;
  }

  public boolean isPreSheetOnUnlock() {
    return preSheetOnUnlock;
  }

  public void setPreSheetOnLock(final boolean preSheetOnLock) {
    this.preSheetOnLock = preSheetOnLock;
  }

  public String getFirmwareVersion() {
    return firmwareVersion;
  }

  public boolean isPreSheetOnLock() {
    return preSheetOnLock;
  }

  public void setShutdownPending(final boolean shutdownPending) {
    this.shutdownPending = shutdownPending;
  }

  public String getApiToken() {
    return apiToken;
  }

  public boolean isShutdownPending() {
    return shutdownPending;
  }

  public void setPairingActive(final boolean pairingActive) {
    this.pairingActive = pairingActive;
  }

  /**
   * Created on first use with this Application as context; every later call returns the same
   * scanner.
   */
  public BeaconScanner getBeaconScanner() {
    if (beaconScanner == null) {
      beaconScanner = new BeaconScanner(this);
    }
    return beaconScanner;
  }

  public boolean isPairingActive() {
    return pairingActive;
  }

  public void setLoggedIn(final boolean loggedIn) {
    this.loggedIn = loggedIn;
  }

  public SharedPreferences getAppPrefs() {
    return appPrefs;
  }

  public boolean isLoggedIn() {
    return loggedIn;
  }

  public void setRejectReasons(final List<String> rejectReasons) {
    this.rejectReasons = rejectReasons;
  }

  /**
   * Null before onCreate runs.
   */
  public SharedPreferences getSettingsPrefs() {
    return settingsPrefs;
  }

  public boolean isSessionExpired() {
    return sessionExpired;
  }

  public void setServerTime(final String serverTime) {
    this.serverTime = serverTime;
  }

  /**
   * Obtained from the system service once and cached in locationManager.
   */
  public LocationManager getLocationManager() {
    if (locationManager == null) {
      locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    }

    return locationManager;
  }

  public boolean isAutoConnect() {
    return autoConnect;
  }

  public void setServerUrl(final String serverUrl) {
    this.serverUrl = serverUrl;
  }

  /**
   * Cached on the first call, so a scanner obtained while Bluetooth was off stays in this field.
   */
  public BluetoothLeScanner getLeScanner() {
    if (leScanner == null) {
      leScanner = getBluetoothManager().getAdapter().getBluetoothLeScanner();
    }
    return leScanner;
  }

  public boolean isCloudSync() {
    return cloudSync;
  }

  public void setServerTimeZone(final String serverTimeZone) {
    this.serverTimeZone = serverTimeZone;
  }

  public boolean isAutoSync() {
    return autoSync;
  }

  public void setRetryCount(final int retryCount) {
    this.retryCount = retryCount;
  }

  private LocationManager locationManager;

  private String serverTimeZone;

  // Server settings loaded by SettingsSyncTask that have no other home in this class.
  private boolean locationResolveEnabled, extraFieldEnabled, faceRecognitionEnabled, forceLockEnabled,
          prePhotoOnLock, siteListEnabled;
  private String extraFieldLabel = "", extraFieldPattern = "", streamAppName = "";
  private String pushToken = "";
  /**
   * Held weakly so a closed screen can be garbage-collected; get() returns null once it is gone.
   */
  private WeakReference<Activity> currentActivity = new WeakReference<>(null);

  public void setPushToken(final String pushToken) {
    this.pushToken = pushToken;
  }

  /**
   * A lock counts as active while its id is remembered, that is from an unlock or check-in until
   * it is locked or checked out again.
   */
  public boolean hasActiveLock() {
    return !TextUtils.isEmpty(lastLockedDevice);
  }

  /**
   * True only for an active, connected network; whether the server answers is what isServerReachable
   * tells.
   */
  public boolean isNetworkAvailable() {
    // getSystemService can return null, which is treated as no network.
    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    if (connectivityManager == null) {
      return false;
    }
    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
  }

  /**
   * SessionActivity reports each screen as it comes to the front, so that a permission request
   * can be made from here.
   */
  public void setCurrentActivity(Activity activity) {
    currentActivity = new WeakReference<>(activity);
  }

  /**
   * Asks for the Android 12 Bluetooth permissions on the screen in front. With no screen in front
   * nothing is asked, and the caller's next attempt checks again.
   */
  public void requestBluetoothPermissions() {
    Activity activity = currentActivity.get();
    // isFinishing excludes a screen already closing; the two permissions exist only from Android
    // 12 (API 31), so older versions ask for nothing. 153 is the request code the screen's result
    // callback receives.
    if (activity != null && !activity.isFinishing() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      ActivityCompat.requestPermissions(activity,
              new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, 153);
    }
  }

  /**
   * Location was switched back on: the source that getCurrentLocation reads is asked for updates
   * again.
   */
  public void onLocationEnabled() {
    if (serviceRunning) {
      if (locationService != null) {
        locationService.requestLocationUpdates();
      } else {
        // If a bind is already pending, bindLocationService does nothing and onServiceConnected
        // requests the updates when the connection arrives.
        bindLocationService();
      }
    } else {
      getBeaconScanner().getLocation();
    }
  }

  public boolean isLocationResolveEnabled() {
    return locationResolveEnabled;
  }

  public void setLocationResolveEnabled(final boolean locationResolveEnabled) {
    this.locationResolveEnabled = locationResolveEnabled;
  }

  public boolean isExtraFieldEnabled() {
    return extraFieldEnabled;
  }

  public void setExtraFieldEnabled(final boolean extraFieldEnabled) {
    this.extraFieldEnabled = extraFieldEnabled;
  }

  public String getExtraFieldLabel() {
    return extraFieldLabel;
  }

  public void setExtraFieldLabel(final String extraFieldLabel) {
    this.extraFieldLabel = extraFieldLabel;
  }

  public String getExtraFieldPattern() {
    return extraFieldPattern;
  }

  public void setExtraFieldPattern(final String extraFieldPattern) {
    this.extraFieldPattern = extraFieldPattern;
  }

  public boolean isFaceRecognitionEnabled() {
    return faceRecognitionEnabled;
  }

  public void setFaceRecognitionEnabled(final boolean faceRecognitionEnabled) {
    this.faceRecognitionEnabled = faceRecognitionEnabled;
  }

  public boolean isForceLockEnabled() {
    return forceLockEnabled;
  }

  public void setForceLockEnabled(final boolean forceLockEnabled) {
    this.forceLockEnabled = forceLockEnabled;
  }

  public boolean isPrePhotoOnLock() {
    return prePhotoOnLock;
  }

  public void setPrePhotoOnLock(final boolean prePhotoOnLock) {
    this.prePhotoOnLock = prePhotoOnLock;
  }

  public boolean isSiteListEnabled() {
    return siteListEnabled;
  }

  public void setSiteListEnabled(final boolean siteListEnabled) {
    this.siteListEnabled = siteListEnabled;
  }

  public String getStreamAppName() {
    return streamAppName;
  }

  public void setStreamAppName(final String streamAppName) {
    this.streamAppName = streamAppName;
  }
}
