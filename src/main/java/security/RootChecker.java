/*
 * Reports the device as rooted when any of three static checks succeeds: Build.TAGS contains
 * test-keys, a file exists at one of the listed su paths, or the package manager knows one of the
 * listed root manager packages.
 */
package security;

import android.content.Context;
import android.os.Build;

import java.io.File;

/**
 * Tells whether the device looks rooted: a build signed with test keys, an su binary in one of
 * the places root tools install it, or a root manager app.
 */
public class RootChecker {

    private static final String[] SU_PATHS = {
            "/system/app/Superuser.apk",
            "/system/bin/su",
            "/system/xbin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/data/local/bin/su",
            "/data/local/xbin/su",
            "/su/bin/su"
    };

    private static final String[] ROOT_PACKAGES = {
            "com.noshufou.android.su",
            "eu.chainfire.supersu",
            "com.koushikdutta.superuser",
            "com.topjohnwu.magisk"
    };

    public static boolean isDeviceRooted(Context context) {
        // The checks short-circuit in this order, so the file and package lookups run only when
        // the tag check fails.
        return hasTestKeys() || hasSuBinary() || hasRootManager(context);
    }

    private static boolean hasTestKeys() {
        String buildTags = Build.TAGS;
        return buildTags != null && buildTags.contains("test-keys");
    }

    private static boolean hasSuBinary() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasRootManager(Context context) {
        for (String packageName : ROOT_PACKAGES) {
            try {
                // A missing package makes getPackageInfo throw; that exception, like any other
                // here, counts as absent and the loop tries the next name.
                context.getPackageManager().getPackageInfo(packageName, 0);
                return true;
            } catch (Exception ignored) {
            }
        }
        return false;
    }
}
