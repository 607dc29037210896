// Stand-in for the API 33 PackageManager helpers R8 named C2.a_2: c() gives the flags, o() looks the application up.
package C2;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class a_2 {
    public static PackageManager.ApplicationInfoFlags c() {
        return PackageManager.ApplicationInfoFlags.of(0);
    }

    public static ApplicationInfo o(PackageManager packageManager, String packageName, PackageManager.ApplicationInfoFlags flags)
            throws PackageManager.NameNotFoundException {
        return packageManager.getApplicationInfo(packageName, flags);
    }
}
