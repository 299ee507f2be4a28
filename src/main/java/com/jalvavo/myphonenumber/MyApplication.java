package com.jalvavo.myphonenumber;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.jalvavo.myphonenumber.util.Storage;

/**
 * Saves the current version code of the application on start.
 */

public class MyApplication extends Application {

    /**
     * Runs once per process start, before any activity, so the stored version code is current when
     * screens read it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Looking up this app's own package; if it fails, nothing is stored.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int versionCode = pInfo.versionCode;
            Storage.saveCurrentVersion(versionCode, this);
        } catch (PackageManager.NameNotFoundException e) {
            //Nothing to do here.
        }
    }
}
