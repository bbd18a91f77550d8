package app.comms;

import android.content.DialogInterface;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

import com.belderen.wmsenshub_enterprise.activity.LoginActivity;
import com.belderen.wmsenshub_enterprise.services.AppUtils;

/**
 * Biometric login on the login screen, through the platform BiometricPrompt (API 29 and later).
 * A recognised user is logged in with the stored credentials (LoginActivity.loginWithBiometric);
 * cancelling leaves the password form.
 */
public class BiometricHelper {

    private final LoginActivity activity;

    public BiometricHelper(LoginActivity activity) {
        this.activity = activity;
    }

    /**
     * True when the device has biometric hardware with an enrolled biometric.
     */
    public boolean canAuthenticate() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return false;
        }
        BiometricManager biometricManager = activity.getSystemService(BiometricManager.class);
        return biometricManager != null && biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
    }

    public void authenticate() {
        if (!canAuthenticate()) {
            AppUtils.showToast(activity, "Biometric login is not available on this device");
            return;
        }
        BiometricPrompt prompt = new BiometricPrompt.Builder(activity)
                .setTitle("Biometric login")
                .setSubtitle("Log in with your biometric credential")
                .setNegativeButton("Use password", activity.getMainExecutor(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // back to the password form
                    }
                })
                .build();
        prompt.authenticate(new CancellationSignal(), activity.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                activity.loginWithBiometric();
            }
        });
    }
}
