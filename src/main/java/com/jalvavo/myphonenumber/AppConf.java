package com.jalvavo.myphonenumber;

import android.Manifest;

/**
 * Permissions the app asks for at runtime; also passed to the permission snackbar.
 */
public class AppConf {

    /**
     * Needed permssions for the application
     */
    public final static String[] REQ_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE};

}
