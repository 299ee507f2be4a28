/*
 * Checks and requests the runtime permissions the app needs, and shows an indefinite snackbar
 * whose action either asks for them again or opens the app's system settings page. Which action is
 * offered depends on the platform's rationale flag combined with a Storage flag. isEveryGranted
 * sets that flag whenever it handles request results. Until it has been called once, the snackbar
 * always offers the request.
 */
package com.jalvavo.myphonenumber.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.jalvavo.myphonenumber.AppConf;
import com.jalvavo.myphonenumber.myphonenumber.R;

public class PermissionUtil {

    /**
     * Request code passed to requestPermissions so the result callback can match these results.
     */
    public static final int MY_PERMISSIONS_REQUEST = 9;
    /**
     * Storage key for the boolean that records that a permission result has been handled at least
     * once.
     */
    private static final String KEY_SHARE_PREF_ALREADY_REQUEST_PERMISSIONS = "KEY_SHARE_PREF_ALREADY_REQUEST_PERMISSIONS";

    public static boolean checkPermission(String permission, Context context) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks every entry in AppConf.REQ_PERMISSIONS without stopping early; true only if all are
     * granted, and true for an empty list.
     */
    public static boolean checkAllPermissions(Activity activity) {
        boolean result = true;
        for (String reqPermission : AppConf.REQ_PERMISSIONS) {
            if (!checkPermission(reqPermission, activity)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Builds and shows the snackbar, then returns it so the caller can dismiss it later.
     */
    @RequiresApi(api = 23)
    public static Snackbar showSnackBarAboutDisabledPermission(View view, final Activity activity, final String[] androidPermissions) {
        final Snackbar snackBar = Snackbar.make(view, R.string.permission_is_reqiered, Snackbar.LENGTH_INDEFINITE);
        boolean isShouldBeRationalAsked = isShouldBeRationalAsked(activity, androidPermissions);
        // The platform reports no rationale both before the first request and after the user chose
        // not to be asked again; the stored flag separates these, so Settings is offered only
        // after a result was already recorded, since a new request would then show no dialog.
        if (!isShouldBeRationalAsked && Storage.getBoolean(KEY_SHARE_PREF_ALREADY_REQUEST_PERMISSIONS, activity)) {
            snackBar.setAction(activity.getString(R.string.btn_go_settings), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goSettings(activity);
                }
            });
        } else {
            snackBar.setAction(activity.getString(R.string.btn_ask_permissions), new View.OnClickListener() {
                @Override
                @RequiresApi(api = 23)
                public void onClick(View view) {
                    // Results come back to the activity's onRequestPermissionsResult tagged with
                    // MY_PERMISSIONS_REQUEST.
                    ActivityCompat.requestPermissions(activity, androidPermissions, MY_PERMISSIONS_REQUEST);
                }
            });
        }

        snackBar.show();
        return snackBar;

    }


    /**
     * True if any one of the permissions needs a rationale; false for an empty array.
     */
    public static boolean isShouldBeRationalAsked(Activity activity, String[] androidPermissions) {
        boolean isShouldBeRationalAsked = false;
        for (String permission : androidPermissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                isShouldBeRationalAsked = true;
            }
        }
        return isShouldBeRationalAsked;
    }


    /**
     * Opens the system details screen for this package so the user can grant permissions by hand.
     */
    private static void goSettings(Activity activity) {
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.parse("package:" + activity.getPackageName()));
        // The settings screen starts in its own task and is kept out of history and recents.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivity(i);
    }


    public static boolean isEveryGranted(int[] grantResults, Context context) {
        // Set before the results are checked, so a denial also counts as already requested.
        Storage.putBoolean(KEY_SHARE_PREF_ALREADY_REQUEST_PERMISSIONS, true, context);

        boolean everyGranted = true;
        // An empty results array leaves everyGranted true.
        for (int g : grantResults) {
            if (g != PackageManager.PERMISSION_GRANTED) {
                everyGranted = false;
            }
        }
        return everyGranted;
    }
}
