package com.jalvavo.myphonenumber.ui.activities;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.jalvavo.myphonenumber.AppConf;
import com.jalvavo.myphonenumber.myphonenumber.R;
import com.jalvavo.myphonenumber.ui.fragments.MainFragment;
import com.jalvavo.myphonenumber.util.PermissionUtil;
import com.jalvavo.myphonenumber.util.PhoneUtil;

/**
 * Activity that contain the needed UI for see and edit the phone number
 *
 * @see #refresh()
 */

public class MainActivity extends AppCompatActivity implements MainFragment.MainFragmentListener {

    /**
     * Looked up once in onCreate and may be null, so every use checks it first.
     */
    private MainFragment mFragment;
    private boolean mAfterRestore;
    /**
     * Kept so a shown snackbar can be dismissed before a new one replaces it, and hidden once
     * permissions are granted.
     */
    private Snackbar mPermissionSnackBar; // I want to save the reference for the next use
    private BroadcastReceiver mSimChangeStateReceiver; // For know when the SIM state changes
    /**
     * Null until onCreateOptionsMenu runs; updateMenuVisibility checks mMenuItemReset for that
     * reason.
     */
    private MenuItem mMenuItemReset;
    private MenuItem mMenuItemShare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Keep the screen on while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mFragment = (MainFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_main);
        initUI();
    }

    /**
     * Initializate all UI elements.
     */
    private void initUI() {
        if (mFragment != null) mFragment.initUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        mMenuItemReset = menu.findItem(R.id.menu_item_restore);
        mMenuItemShare = menu.findItem(R.id.menu_item_share);
        updateMenuVisibility();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refresh to show the phone number in case of permission changes.
        if (PermissionUtil.checkAllPermissions(this)) refresh();
        /*
         * For the listening of the changes in the sim
         */
        mSimChangeStateReceiver = new BroadcastReceiver() {
            // Re-initialises the UI only when the SIM is ready and no permission snackbar is
            // showing.
            public void onReceive(Context context, Intent intent) {
                if (PhoneUtil.isSimReady(MainActivity.this)) {
                    if (mPermissionSnackBar == null || !mPermissionSnackBar.isShown()) initUI();
                }

            }
        };
        // A new receiver is created and registered on every resume and unregistered in onPause, so
        // one is active while the activity is in front.
        final IntentFilter intentFilter = new IntentFilter("android.intent.action.SIM_STATE_CHANGED");
        this.registerReceiver(mSimChangeStateReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.unregisterReceiver(mSimChangeStateReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            // Must match the request code passed to requestPermissions in onPermissionsRequest.
            case PermissionUtil.MY_PERMISSIONS_REQUEST: {
                boolean granted = PermissionUtil.isEveryGranted(grantResults, this);
                if (granted) {
                    /*
                     * If the "restore" button is called and the permissions arent't granted,
                     * all the actions are done after the permission are granted.
                     */
                    if (mAfterRestore) restoreNumberByDefaultInFragment();
                    // Runs after any pending restore, so the fragment shows the default number.
                    refresh();
                    hidePermissionSnackbar();
                } else {
                    // Secomd category, the permissions are denied but the user don't check the "Don't ask again" option.
                    showSnackBarIfPermissionNotGranted(mFragment, AppConf.REQ_PERMISSIONS);
                }
                // Cleared on both outcomes, so a later grant does not repeat an earlier restore
                // request.
                mAfterRestore = false;
                return;
            }
        }
    }

    private void refresh() {
        if (mFragment != null) mFragment.refresh();
    }

    /**
     * Send the "Default phone number" action to the MainFragment and reset the number.
     */
    private void restoreNumberByDefaultInFragment() {
        if (mFragment != null) mFragment.restoreNumberByDefault();
    }

    private void hidePermissionSnackbar() {
        if (mPermissionSnackBar != null) mPermissionSnackBar.dismiss();
    }

    /**
     * Show a snackbar with an option to show the permission request settings if they aren't granted
     *
     * @param reqPermissions the required permissions.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void showSnackBarIfPermissionNotGranted(MainFragment mainFragment,
                                                    String[] reqPermissions) {
        // Only dots for M later phones
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && mainFragment != null && mainFragment.getView() != null) {
            // Dismiss the old snackbar first, so only one is shown and the field tracks the
            // visible one.
            if (mPermissionSnackBar != null && mPermissionSnackBar.isShown())
                mPermissionSnackBar.dismiss();
            mPermissionSnackBar = PermissionUtil.showSnackBarAboutDisabledPermission(
                    mainFragment.getView(), this, reqPermissions);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Keep this, these are the only items in the menu
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_item_restore:
                restoreNumberByDefault();
                break;
            case R.id.menu_item_edit:
                setEditMode(true);
                break;
            case R.id.menu_item_share:
                Intent sharingIntent = composeSharingIntent();
                startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_via)));
                break;
        }
        // Every item also reaches the superclass, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Start the action mode used to save or revert the edited number.
     */
    private void showActionMode() {
        startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.menu_action_mode, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // False means the action menu is never changed after it is created.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                boolean handled = true;
                switch (item.getItemId()) {
                    case R.id.action_save: {
                        boolean result = false;
                        if (mFragment != null) result = mFragment.savePhoneNumber();
                        if (result) {
                            // Finishing the mode calls onDestroyActionMode, which leaves edit
                            // mode.
                            mode.finish();
                            handled = false;
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.text_nothing_to_save,
                                    Toast.LENGTH_SHORT).show();
                        }
                        // Runs whether or not saving succeeded, so the reset and share items
                        // follow the stored number.
                        updateMenuVisibility();
                    }
                    break;
                    case R.id.action_revert:
                        restoreNumberByDefault();
                        break;
                    default:
                        mode.finish();
                        handled = false;
                        break;
                }
                return handled;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Return to default mode
                setEditMode(false);
            }
        });
    }

    /**
     * @param enabled {@code true} if the edit mode are enabled
     */
    private void setEditMode(boolean enabled) {
        if (mFragment != null) mFragment.setEditMode(enabled);
    }

    /**
     * Remove all the custom phone number and set the default, in case of lacks READ_PHONE_STATE
     * permissions only show the permission snackbar.
     */
    private void restoreNumberByDefault() {
        // If the permission request are granted, I don't need to show the snackbar next
        MainFragment mainFragment = (MainFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_main);
        // Below M, permissions are granted at install, so the restore happens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !PermissionUtil.checkAllPermissions(this)) {
            // Remembered so onRequestPermissionsResult completes the restore after the permissions
            // are granted.
            mAfterRestore = true;
            showSnackBarIfPermissionNotGranted(mainFragment, AppConf.REQ_PERMISSIONS);
        } else {
            restoreNumberByDefaultInFragment();
            updateMenuVisibility();
        }
    }

    private void updateMenuVisibility() {
        if (mMenuItemReset != null && mFragment != null) {
            mMenuItemReset.setVisible(MainFragment.isItCustomPhones(this));
            // Share is visible only when the fragment has text to share.
            mMenuItemShare.setVisible(mFragment.getTextNumberToShare() != null);
        }
    }

    /**
     * Create the share intent.
     *
     * @return the intent for share the information
     * @throws UnknownPhoneNumberException in case of there is no number to share
     */
    private Intent composeSharingIntent() throws UnknownPhoneNumberException {
        final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        // Throws when there is no fragment or the fragment has nothing to share; the exception is
        // unchecked.
        if (mFragment == null) throw new UnknownPhoneNumberException();
        CharSequence textNumberToShare = mFragment.getTextNumberToShare();
        if (mFragment.getTextNumberToShare() == null) throw new UnknownPhoneNumberException();
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.subject_share));
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, textNumberToShare);
        return sharingIntent;
    }

    @Override
    public void onChangedMode(boolean inEditMode) {
        // Entering edit mode opens the action mode and hides the snackbar; leaving it hides the
        // snackbar only when MainFragment.isItCustomPhones is true.
        if (inEditMode) {
            showActionMode();
            hidePermissionSnackbar();
        } else if (MainFragment.isItCustomPhones(this)) {
            hidePermissionSnackbar();
        }
    }

    @Override
    public void onPermissionsRequest() {
        // requestPermissions exists only from M, so earlier versions do nothing here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(AppConf.REQ_PERMISSIONS, PermissionUtil.MY_PERMISSIONS_REQUEST);
        }
    }

    @Override
    public void onUpdateMenuVisibility() {
        updateMenuVisibility();
    }

    /**
     * Just for know the type of exception in this activity.
     */
    public static class UnknownPhoneNumberException extends RuntimeException {

    }
}
