/*
 * Reports how much of the device's image library the app may read, and requests that access from
 * JavaScript. status and the permission callback build the same result: the granted permissions
 * map to a scope of full, selected or denied, with an image count when any access exists.
 * requestAccess picks which permissions to ask for by API level.
 */
package com.norderix.alpha;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
name = "VangPhotoLibrary",
permissions = {
@Permission(alias = "modernImages", strings = { Manifest.permission.READ_MEDIA_IMAGES }),
@Permission(alias = "selectedImages", strings = { Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED }),
@Permission(alias = "legacyImages", strings = { Manifest.permission.READ_EXTERNAL_STORAGE })
}
)
public class VangPhotoLibraryPlugin extends Plugin {
@PluginMethod
public void status(PluginCall call) {
call.resolve(result());
}


@PluginMethod
public void requestAccess(PluginCall call) {
    // Android 14 and later request both aliases together so the system can offer partial access.
    // Android 13 asks for READ_MEDIA_IMAGES alone, and older versions ask for external storage.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        requestPermissionForAliases(new String[] { "modernImages", "selectedImages" }, call, "photoPermissionCallback");
        return;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        requestPermissionForAlias("modernImages", call, "photoPermissionCallback");
        return;
    }
    requestPermissionForAlias("legacyImages", call, "photoPermissionCallback");
}

@PermissionCallback
private void photoPermissionCallback(PluginCall call) {
    // Resolves even after a denial, reporting scope "denied" instead of rejecting the call.
    call.resolve(result());
}

private JSObject result() {
    boolean full = false;
    boolean selected = false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        full = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
        selected = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
            && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED;
    } else {
        full = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    JSObject result = new JSObject();
    // Full takes precedence, so when both permissions are granted the scope is "full".
    String scope = full ? "full" : selected ? "selected" : "denied";
    result.put("scope", scope);
    // The query runs only when some access is granted, so the count reflects what the current
    // grant exposes.
    result.put("accessibleImages", full || selected ? countAccessibleImages() : 0);
    return result;
}

private int countAccessibleImages() {
    try (Cursor cursor = getContext().getContentResolver().query(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        new String[] { MediaStore.Images.Media._ID },
        null,
        null,
        null
    )) {
        // A null cursor or any exception counts as zero, so a failed query looks the same as an
        // empty library.
        return cursor == null ? 0 : cursor.getCount();
    } catch (Exception ignored) {
        return 0;
    }
}

}
