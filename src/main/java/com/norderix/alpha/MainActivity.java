/*
 * Registers three custom bridge plugins and, on Android 8.0 and later, creates a high-importance,
 * vibrating notification channel when the activity starts.
 */
package com.norderix.alpha;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The plugins are registered before super.onCreate so that the bridge built there includes
        // them.
        registerPlugin(VangContactsPlugin.class);
        registerPlugin(VangUpdaterPlugin.class);
registerPlugin(VangPhotoLibraryPlugin.class);

        super.onCreate(savedInstanceState);
        // Notification channels exist only from API 26. Creating a channel with an existing id
        // updates that channel instead of adding a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "vang_alpha_updates",
                    "VANG Alpha updates",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Market research and account notifications");
            channel.enableVibration(true);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }
}
