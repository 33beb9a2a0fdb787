/*
 * Drives the app's plugins the way the web layer does, inside a MainActivity that Robolectric
 * builds before each test. Subclasses post bridge messages with call, answer a pending permission
 * prompt with answerPermissions, and get results from reply. reply waits for the plugin thread,
 * drains the main looper and parses the last script the bridge evaluated. Calls run one at a time,
 * each waiting for its reply.
 */
package com.norderix.alpha;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowWebView;

/** Launches MainActivity as Android does and calls plugins as the web layer does. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTest {
    MainActivity activity;

    @Before
    public void launch() {
        // Registered before buildActivity, because setup() runs the activity's creation, which
        // builds the bridge and its WebView.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Posts {callbackId, pluginId, methodName, options} to the bridge and returns its reply. */
    JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        // A fixed callbackId of "1" is enough, since each call waits for its reply before
        // returning.
        JSONObject message = new JSONObject()
                .put("callbackId", "1")
                .put("pluginId", pluginId)
                .put("methodName", methodName)
                .put("options", options);
        WebView webView = activity.getBridge().getWebView();
        webView.evaluateJavascript("", null); // forgets the previous reply
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        // While the plugin has not answered, as with a pending permission prompt, the blank script
        // from the reset makes this return null.
        return reply();
    }

    JSONObject call(String pluginId, String methodName) throws Exception {
        return call(pluginId, methodName, new JSONObject());
    }

    void grant(String... permissions) {
        // Only marks the permissions granted in the shadow application; it does not answer any
        // prompt.
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    /** Answers the pending permission request the way the system does, and returns the reply. */
    JSONObject answerPermissions(boolean granted) throws Exception {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (granted) {
            grant(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // Sent as an activity result under the permission-request key, with the platform's name
        // and result extras, so the requester receives the answer as if the user had chosen it.
        shadowOf(activity).internalCallDispatchActivityResult(
                "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data);
        return reply();
    }

    // Waits for the plugin thread, then lets the main looper post the reply to the WebView.
    private JSONObject reply() throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        activity.getBridge().execute(latch::countDown);
        // The await result is ignored, so after ten seconds the latest script is read whether or
        // not the plugin has finished.
        latch.await(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        String prefix = "window.Capacitor.fromNative(";
        // Strips the prefix and the final parenthesis to parse the reply object; any other script
        // gives null.
        return js.startsWith(prefix) ? new JSONObject(js.substring(prefix.length(), js.length() - 1)) : null;
    }
}
