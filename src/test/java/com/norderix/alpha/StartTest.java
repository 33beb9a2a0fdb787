/*
 * Checks that launching MainActivity leaves the bridge holding the three app plugins. It also
 * checks that the update notification channel exists with its name, high importance, description
 * and vibration.
 */
package com.norderix.alpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import org.junit.Test;

public class StartTest extends BridgeTest {
    @Test
    public void startBuildsTheBridgeWithThePluginsAndTheUpdateChannel() {
        for (String plugin : new String[] { "VangContacts", "VangUpdater", "VangPhotoLibrary" }) {
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
            // Logs each plugin found; if a plugin were missing, the assertion above would already
            // have failed with its name.
            System.out.println("MainActivity bridge holds plugin " + plugin);
        }
        NotificationChannel channel = activity.getSystemService(NotificationManager.class)
                .getNotificationChannel("vang_alpha_updates");
        assertEquals("VANG Alpha updates", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertEquals("Market research and account notifications", channel.getDescription());
        assertTrue(channel.shouldVibrate());
    }
}
