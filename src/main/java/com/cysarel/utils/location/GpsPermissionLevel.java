/*
 * Permission levels that decide which location providers LocationHandler requests.
 */
package com.cysarel.utils.location;

enum GpsPermissionLevel {
    LEVEL_OFF,
    LEVEL_FINE,
    LEVEL_COARSE
}
