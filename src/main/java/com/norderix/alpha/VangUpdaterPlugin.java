/*
 * Lets JavaScript read the installed app's version and install source, and open an update link in
 * an external viewer. Links are opened only when they start with one fixed https prefix.
 */
package com.norderix.alpha;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "VangUpdater")
public class VangUpdaterPlugin extends Plugin {
@PluginMethod
public void getVersion(PluginCall call) {
try {
PackageInfo packageInfo = getContext().getPackageManager()
.getPackageInfo(getContext().getPackageName(), 0);
JSObject result = new JSObject();
// getLongVersionCode exists from API 28; older devices fall back to the int field.
result.put("versionCode", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
? packageInfo.getLongVersionCode()
: packageInfo.versionCode);
result.put("versionName", packageInfo.versionName == null ? "" : packageInfo.versionName);
// A failure here only sets installSource to "unknown" and keeps the version fields. A null
// installer, or any installer other than that one package, reports "sideload".
try {
PackageManager pm = getContext().getPackageManager();
String installer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
? pm.getInstallSourceInfo(getContext().getPackageName()).getInstallingPackageName()
: pm.getInstallerPackageName(getContext().getPackageName());
result.put("installSource", "com.android.vending".equals(installer) ? "play" : "sideload");
} catch (Exception ignored) {
result.put("installSource", "unknown");
}
call.resolve(result);
} catch (Exception error) {
call.reject("Unable to read the installed app version.", error);
}
}

@PluginMethod
public void openUpdate(PluginCall call) {
String rawUrl = call.getString("url", "");
// A missing url defaults to "", which fails the prefix check and rejects the call.
if (!rawUrl.startsWith("https://updates.example-app.example/")) {
call.reject("The update address is not trusted.");
return;
}
Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(rawUrl));
// The flag starts the viewer in a task of its own.
intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
getContext().startActivity(intent);
call.resolve();
}
}
