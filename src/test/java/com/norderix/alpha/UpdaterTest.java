/*
 * Checks the updater plugin. getVersion reports the manifest version and classifies the installer,
 * and rejects when the app's package is gone. openUpdate starts a view intent in a new task only
 * for a trusted address.
 */
package com.norderix.alpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

public class UpdaterTest extends BridgeTest {
    private static final String UPDATE = "https://updates.example-app.example/alpha-2.apk";

    private ShadowPackageManager packageManager() {
        return shadowOf(activity.getPackageManager());
    }

    private String installSource(String installer) throws Exception {
        // Sets both the installing and the initiating package to the same name before asking for
        // the version.
        packageManager().setInstallSourceInfo(activity.getPackageName(), installer, installer);
        return call("VangUpdater", "getVersion").getJSONObject("data").getString("installSource");
    }

    @Test
    public void getVersionGivesTheManifestVersionAndInstallSource() throws Exception {
        JSONObject data = call("VangUpdater", "getVersion").getJSONObject("data");
        assertEquals(1, data.getLong("versionCode"));
        assertEquals("1.0", data.getString("versionName"));
        // With no installer recorded the source is unknown; the store installer maps to play, and
        // a different installer maps to sideload.
        assertEquals("unknown", data.getString("installSource"));
        assertEquals("play", installSource("com.android.vending"));
        assertEquals("sideload", installSource("org.fdroid.fdroid"));
    }

    @Test
    public void getVersionRejectsWhenThePackageCannotBeRead() throws Exception {
        packageManager().removePackage(activity.getPackageName());
        assertEquals("Unable to read the installed app version.",
                call("VangUpdater", "getVersion").getJSONObject("error").getString("message"));
    }

    @Test
    public void openUpdateOpensATrustedAddressInANewTask() throws Exception {
        // success sits at the top level of the reply, not under data.
        assertTrue(call("VangUpdater", "openUpdate", new JSONObject().put("url", UPDATE)).getBoolean("success"));
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(UPDATE), intent.getData());
        // The new-task flag is checked by mask, because other flags may also be set.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void openUpdateRejectsAnUntrustedOrMissingAddress() throws Exception {
        for (JSONObject options : new JSONObject[] {
                new JSONObject().put("url", "https://updates.example-app.example.evil/alpha.apk"),
                new JSONObject() }) {
            assertEquals("The update address is not trusted.",
                    call("VangUpdater", "openUpdate", options).getJSONObject("error").getString("message"));
        }
        // Neither rejected call started an activity.
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }
}
