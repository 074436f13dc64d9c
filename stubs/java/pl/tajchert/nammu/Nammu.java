// Stand-in for the Nammu permission library: asks for runtime permissions and reports the answer to a callback.
package pl.tajchert.nammu;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class Nammu {

    public static final int REQUEST_CODE = 76;

    private static PermissionCallback pendingCallback;

    public static void askForPermission(Activity activity, String[] permissions, PermissionCallback callback) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callback.permissionGranted();
            return;
        }
        // One callback waits at a time, so a second request before the answer replaces the first,
        // unlike Nammu, which keeps each pending request with its own code.
        pendingCallback = callback;
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || pendingCallback == null) {
            return;
        }
        PermissionCallback callback = pendingCallback;
        pendingCallback = null;
        boolean allGranted = grantResults != null && grantResults.length > 0;
        if (allGranted) {
            for (int result : grantResults) {
                allGranted &= result == PackageManager.PERMISSION_GRANTED;
            }
        }
        if (allGranted) {
            callback.permissionGranted();
        } else {
            callback.permissionRefused();
        }
    }
}
