package com.pelnenix.bearing.client.util.permissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import com.pelnenix.bearing.R;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * Asks an activity's user for runtime permissions and runs the waiting {@link PermissionDelegate}
 * when one is granted. The activity hands its onRequestPermissionsResult to
 * {@link #onRequestPermissionsResult(int, String[], int[])}.
 */
public class PermissionManager {

    private static final String TAG = PermissionManager.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG;

    private final Activity activity;
    /**
     * Keyed by request code; a second request with the same code replaces the delegate that is
     * waiting.
     */
    private final SparseArray<PermissionDelegate> pending = new SparseArray<PermissionDelegate>();

    public PermissionManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Runs the delegate at once when the permission is held. Otherwise asks for it, first showing
     * the rationale when the system advises explaining why; the delegate runs if it is granted.
     */
    public void requestPermission(final int requestCode, final String permission, PermissionDelegate delegate,
                                  String rationale) {
        // The permission is already held, so the delegate runs synchronously and nothing is
        // stored.
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            delegate.onPermissionGranted();
            return;
        }
        // Stored before asking, so the result callback can find the delegate even after the
        // rationale dialog.
        pending.put(requestCode, delegate);
        // With a null rationale, the system prompt is shown directly. Otherwise the request is
        // sent only when OK is tapped.
        if (rationale != null && activity.shouldShowRequestPermissionRationale(permission)) {
            new AlertDialog.Builder(activity)
                    .setMessage(rationale)
                    .setPositiveButton(R.string.universal_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.requestPermissions(new String[]{permission}, requestCode);
                        }
                    })
                    .show();
        } else {
            activity.requestPermissions(new String[]{permission}, requestCode);
        }
    }

    /**
     * Runs the delegate waiting on the request code if its permission was granted.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionDelegate delegate = pending.get(requestCode);
        if (delegate == null) {
            return;
        }
        // Removed before the check, so a denial also clears the entry and the delegate never runs
        // twice.
        pending.remove(requestCode);
        // Both arrays bound the loop; an empty result, as from an interrupted request, runs
        // nothing.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (permissions[i].equals(delegate.getPermission())
                    && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                delegate.onPermissionGranted();
                return;
            }
        }
        if (DEBUG) {
            CCLogger.log(TAG, "onRequestPermissionsResult", delegate.getPermission() + " denied");
        }
    }
}
