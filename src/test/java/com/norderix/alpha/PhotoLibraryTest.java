/*
 * Checks the photo library plugin against a fake media provider seeded with three images before
 * each test. It covers the reported access scope, the image count and the permissions requested at
 * different API levels.
 */
package com.norderix.alpha;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Build;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class PhotoLibraryTest extends BridgeTest {
    @Before
    public void images() {
        // There are three rows under the media authority, so a count of 3 in a status means the
        // plugin counted every row.
        TableProvider.register("media", "_id");
        for (int id = 1; id <= 3; id++) TableProvider.add(id);
    }

    private static void assertStatus(String scope, int images, JSONObject reply) throws Exception {
        JSONObject data = reply.getJSONObject("data");
        assertEquals(scope, data.getString("scope"));
        assertEquals(images, data.getInt("accessibleImages"));
    }

    private String[] requested() {
        return shadowOf(activity).getLastRequestedPermission().requestedPermissions;
    }

    @Test
    public void statusGivesTheScopeAndCountsImagesOnlyWithAccess() throws Exception {
        // With no media permission the count stays 0, even though three rows exist.
        assertStatus("denied", 0, call("VangPhotoLibrary", "status"));
        grant(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        assertStatus("selected", 3, call("VangPhotoLibrary", "status"));
        grant(Manifest.permission.READ_MEDIA_IMAGES);
        assertStatus("full", 3, call("VangPhotoLibrary", "status"));
        // A failing query leaves the scope at full but drops the count to 0, so the scope depends
        // on the permissions alone.
        TableProvider.failure = new IllegalStateException("no media");
        assertStatus("full", 0, call("VangPhotoLibrary", "status"));
    }

    @Test
    public void requestAccessAsksForBothMediaPermissionsThenResolvesTheStatus() throws Exception {
        call("VangPhotoLibrary", "requestAccess");
        // At the default SDK level both media permissions go out in one prompt, in this order.
        assertArrayEquals(new String[] { Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED }, requested());
        assertStatus("denied", 0, answerPermissions(false));
        call("VangPhotoLibrary", "requestAccess");
        assertStatus("full", 3, answerPermissions(true));
    }

    @Test
    public void requestAccessAsksByApiLevelBefore34() throws Exception {
        // Robolectric's SDK 35 drops READ_EXTERNAL_STORAGE (maxSdkVersion 32) from the package, so
        // Capacitor rejects the legacy answer here; only its request is checked.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 33);
        call("VangPhotoLibrary", "requestAccess");
        // At 33 only the full-images permission is requested, and granting it alone gives full
        // scope.
        assertArrayEquals(new String[] { Manifest.permission.READ_MEDIA_IMAGES }, requested());
        assertStatus("full", 3, answerPermissions(true));

        // At 32 the request falls back to the legacy storage permission.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        call("VangPhotoLibrary", "requestAccess");
        assertArrayEquals(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, requested());
    }
}
