/*
 * Resolves image URLs and vehicle-type records from a SettingsResponse. The three URL methods
 * follow one rule. An empty path gives null, and a path starting with "http" is returned as it is.
 * Any other path is appended to the matching base URL from settings, or gives null when settings
 * or that base is missing. getVehicleThumbnailUrlById runs the type lookup and then applies the
 * thumbnail rule.
 */
package lct.vdispatch.appBase.busServices.plexsuss;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.VehicleTypeResponse;

public class PlexussUtils {


    public static String getPassengerAvatarUrl(@Nullable String physicalPath, SettingsResponse settings) {
        if (TextUtils.isEmpty(physicalPath)) {
            return null;
        }
        // The check is a plain prefix test. The relative path is later joined straight onto the
        // base with no separator added, so base "avatars/" and path "7.png" give "avatars/7.png".
        if (physicalPath.startsWith("http")) {
            return physicalPath;
        }
        if (settings == null || TextUtils.isEmpty(settings.psg_avatar_base_url)) {
            return null;
        }
        return settings.psg_avatar_base_url + physicalPath;
    }

    public static String getDriverAvatarUrl(@Nullable String physicalPath, SettingsResponse settings) {
        if (TextUtils.isEmpty(physicalPath)) {
            return null;
        }
        if (physicalPath.startsWith("http")) {
            return physicalPath;
        }
        if (settings == null || TextUtils.isEmpty(settings.drv_avatar_base_url)) {
            return null;
        }
        return settings.drv_avatar_base_url + physicalPath;
    }

    public static String getVehicleThumbnailUrl(@Nullable String physicalPath, SettingsResponse settings) {
        if (TextUtils.isEmpty(physicalPath)) {
            return null;
        }
        if (physicalPath.startsWith("http")) {
            return physicalPath;
        }
        if (settings == null || TextUtils.isEmpty(settings.vehicle_thumbnail_base_url)) {
            return null;
        }
        return settings.vehicle_thumbnail_base_url + physicalPath;
    }

    /**
     * Returns null when the id is null, no type matches, or the matching type has an empty
     * thumbnail.
     */
    public static String getVehicleThumbnailUrlById(Integer veTypeId, SettingsResponse settings) {
        VehicleTypeResponse vt = getVehicleTypeResponse(veTypeId, settings);
        if (vt == null) {
            return null;
        }
        return getVehicleThumbnailUrl(vt.thumbnail, settings);
    }

    public static VehicleTypeResponse getVehicleTypeResponse(Integer veTypeId, SettingsResponse settings) {
        if (veTypeId == null) {
            return null;
        }
        // Unlike the URL helpers, this method reads settings without a null check, so callers must
        // pass non-null settings.
        if (settings.vehicle_types == null) {
            return null;
        }
        // Unboxes the id once so the loop compares primitive ints. If ids repeat, the first
        // matching type in the list is returned.
        int vid = veTypeId;
        for (VehicleTypeResponse v : settings.vehicle_types) {
            if (v.id == vid) {
                return v;
            }
        }
        return null;
    }

}
