/*
 * Reports which location permission the app declares in its manifest and whether any location
 * provider is switched on. These are declarations and system settings, not runtime grants.
 */
package com.cysarel.utils.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.cysarel.utils.PALog;

/**
 * 读取 manifest 中的定位权限与系统定位开关
 */
final class GpsStatusGetter {
    private static final String TAG = "GpsStatusGetter";

    static GpsPermissionLevel getManifestGpsPermissionLevel(Context context) {
        boolean coarse = false;
        try {
            // Reads the app's own requested permissions; the array is null when the manifest
            // requests none.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String permission : info.requestedPermissions) {
                    if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
                        // Fine location returns at once, whether coarse came earlier in the list
                        // or would come later.
                        return GpsPermissionLevel.LEVEL_FINE;
                    }
                    // Coarse is only remembered, because a later entry may still be fine.
                    coarse |= Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            PALog.d(TAG, e.getMessage());
        }
        // Coarse alone gives LEVEL_COARSE; neither permission, or a failed package lookup, gives
        // LEVEL_OFF.
        return coarse ? GpsPermissionLevel.LEVEL_COARSE : GpsPermissionLevel.LEVEL_OFF;
    }

    static boolean isGpsEnable(Context context) {
        // Either the GPS or the network provider being enabled counts as enabled.
        return isGpsEnableByProvider(context, LocationManager.GPS_PROVIDER)
                || isGpsEnableByProvider(context, LocationManager.NETWORK_PROVIDER);
    }

    static boolean isGpsEnableByProvider(Context context, String provider) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A missing location service counts as disabled.
        return manager != null && manager.isProviderEnabled(provider);
    }
}
