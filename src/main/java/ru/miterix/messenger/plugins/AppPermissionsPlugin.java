/*
 * Asks for microphone, camera, phone-state and, on Android 13 and later, notification permissions
 * on behalf of the web layer. requestAll collects only the permissions not yet granted. If none
 * are missing, it resolves at once with granted true; otherwise it saves the call and opens the
 * system dialog. The platform later delivers the outcome to handleRequestPermissionsResult, which
 * matches it by request code and resolves the saved call with a single granted flag.
 */
package ru.miterix.messenger.plugins;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

@CapacitorPlugin(name = "AppPermissions")
public class AppPermissionsPlugin extends Plugin {

    /**
     * Tags this plugin's dialog so the result handler can ignore permission results that belong to
     * other requests.
     */
    private static final int REQUEST_CODE = 2001;

    @PluginMethod
    public void requestAll(PluginCall call) {
        AppCompatActivity activity = getActivity();
        if (activity == null) { call.reject("No activity"); return; }

        List<String> needed = new ArrayList<>();

        if (!isGranted(Manifest.permission.RECORD_AUDIO))
            needed.add(Manifest.permission.RECORD_AUDIO);

        if (!isGranted(Manifest.permission.CAMERA))
            needed.add(Manifest.permission.CAMERA);

        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older devices
        // skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !isGranted(Manifest.permission.POST_NOTIFICATIONS))
            needed.add(Manifest.permission.POST_NOTIFICATIONS);

        if (!isGranted(Manifest.permission.READ_PHONE_STATE))
            needed.add(Manifest.permission.READ_PHONE_STATE);

        if (needed.isEmpty()) {
            call.resolve(new JSObject().put("granted", true));
            return;
        }

        String[] perms = needed.toArray(new String[0]);
        // Saving before requesting keeps the call pending until the asynchronous dialog result
        // arrives.
        saveCall(call);
        ActivityCompat.requestPermissions(activity, perms, REQUEST_CODE);
    }

    @Override
    public void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE) {
            PluginCall call = getSavedCall();
            if (call != null) {
                // One denied permission makes the whole result false, and so does a cancelled
                // request, which answers with no results.
                boolean allGranted = grantResults.length > 0;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
                call.resolve(new JSObject().put("granted", allGranted));
            }
        }
    }

    /**
     * Checks the app's current grant state without showing any prompt.
     */
    private boolean isGranted(String perm) {
        return ContextCompat.checkSelfPermission(getContext(), perm) == PackageManager.PERMISSION_GRANTED;
    }
}
