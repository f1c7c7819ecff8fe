/*
 * Checks the location permission level read from the manifest's requested permissions: fine wins
 * when both are listed, even with coarse first, coarse alone gives coarse, and neither gives off.
 */
package com.cysarel.utils.location;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GpsStatusGetterTest {

    @Test
    public void levelFollowsTheManifestsLocationPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        String fine = Manifest.permission.ACCESS_FINE_LOCATION;
        String coarse = Manifest.permission.ACCESS_COARSE_LOCATION;

        info.requestedPermissions = new String[]{coarse, fine};
        assertEquals(GpsPermissionLevel.LEVEL_FINE, GpsStatusGetter.getManifestGpsPermissionLevel(app));
        info.requestedPermissions = new String[]{Manifest.permission.INTERNET, coarse};
        assertEquals(GpsPermissionLevel.LEVEL_COARSE, GpsStatusGetter.getManifestGpsPermissionLevel(app));
        info.requestedPermissions = new String[]{Manifest.permission.INTERNET};
        assertEquals(GpsPermissionLevel.LEVEL_OFF, GpsStatusGetter.getManifestGpsPermissionLevel(app));
        // A null permission array gives off rather than an exception.
        info.requestedPermissions = null;
        assertEquals(GpsPermissionLevel.LEVEL_OFF, GpsStatusGetter.getManifestGpsPermissionLevel(app));
    }
}
