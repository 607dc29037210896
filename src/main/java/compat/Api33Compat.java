package compat;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * MainActivity's package-manager calls in their API 33 form, which takes flag objects instead of
 * ints. The flags are 0, as in the older calls.
 */
public final class Api33Compat {
    public static PackageManager.PackageInfoFlags packageInfoFlags() {
        return PackageManager.PackageInfoFlags.of(0);
    }

    public static PackageManager.ApplicationInfoFlags applicationInfoFlags() {
        return PackageManager.ApplicationInfoFlags.of(0);
    }

    public static PackageInfo getPlayStoreInfo(PackageManager packageManager, PackageManager.PackageInfoFlags flags) throws PackageManager.NameNotFoundException {
        return packageManager.getPackageInfo("com.android.vending", flags);
    }
}
