/*
 * Shows the device's phone numbers and network names, either as read-only text or in editable
 * fields, and lets the user zoom the text, save edited numbers, share them as a sentence and go
 * back to the numbers read from the SIM. Numbers are loaded first from saved storage, then from
 * the SIM when permissions are granted, and are cached in mInfo. initUI clears that cache and
 * reloads it, refresh redraws from the cache, and setEditMode switches mode and then redraws. The
 * hosting activity must implement MainFragmentListener, which is told about mode changes, missing
 * permissions and menu updates.
 */
package com.jalvavo.myphonenumber.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvavo.myphonenumber.model.SIMInfo;
import com.jalvavo.myphonenumber.myphonenumber.R;
import com.jalvavo.myphonenumber.util.FontSizeHelper;
import com.jalvavo.myphonenumber.util.PermissionUtil;
import com.jalvavo.myphonenumber.util.PhoneUtil;
import com.jalvavo.myphonenumber.util.Storage;

public class MainFragment extends Fragment {

    /**
     * Raw pixels added or removed per zoom click; changeTextSize applies it with COMPLEX_UNIT_PX,
     * so 10 means 10 pixels at any screen density.
     */
    public static final int SIZE_STEP = 10;
    private MainFragmentListener mCallback;
    /**
     * Which layout should be shown; setEditMode changes it and notifies the callback, and refresh
     * reads it to pick the visible group.
     */
    private boolean mEditMode;
    /**
     * Cached numbers; null means not loaded yet, and getInfoFromSim only loads when it is null.
     */
    private SIMInfo mInfo;
    /**
     * Both snackbars are indefinite, so they are kept here for hideAllSnack to dismiss at the
     * start of every refresh.
     */
    private Snackbar mSnackBarPhoneCannotBeRead;
    private Snackbar mSnackBarAddNumber;

    public MainFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    /**
     * Gives the zoom buttons listeners that resize all four view-mode labels together; a button
     * missing from the layout is skipped. Runs on every refresh that stays in the current mode, so
     * the listeners are set again each time.
     */
    private void initZoomArea(View v) {

        AppCompatImageButton acivZoomIn = v.findViewById(R.id.acivZoomIn);
        final AppCompatImageButton acivZoomOut = v.findViewById(R.id.acivZoomOut);
        final TextView tvNetworkName = v.findViewById(R.id.tvNetworkName);
        final TextView tvNumber = v.findViewById(R.id.tvNumber);
        final TextView tvNetworkName2 = v.findViewById(R.id.tvNetworkName2);
        final TextView tvNumber2 = v.findViewById(R.id.tvNumber2);

        if (acivZoomIn != null){
            acivZoomIn.setVisibility(View.VISIBLE);
            acivZoomIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeTextSize(tvNetworkName, true);
                    changeTextSize(tvNumber, true);
                    changeTextSize(tvNumber2, true);
                    changeTextSize(tvNetworkName2, true);
                }
            });
        }

        if (acivZoomOut != null){
            acivZoomOut.setVisibility(View.VISIBLE);
            acivZoomOut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeTextSize(tvNetworkName, false);
                    changeTextSize(tvNumber, false);
                    changeTextSize(tvNumber2, false);
                    changeTextSize(tvNetworkName2, false);
                }
            });
        }

    }

    /**
     * Growing is always allowed, while shrinking is allowed only while the current size is at or
     * above the default. Example: tag "20" and scaledDensity 2 give a 40px default; at 45px one
     * shrink gives 35px, and at 35px further shrinks are refused. The new size is stored through
     * FontSizeHelper, and updateTextView restores it later.
     */
    private void changeTextSize(TextView tv, boolean increase) {
        if (tv != null){
            float currentTextSize = tv.getTextSize();
            if ((currentTextSize >= getDefaultFontSize(tv) && !increase) || increase){
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, increase ? currentTextSize + SIZE_STEP : currentTextSize - SIZE_STEP);
                FontSizeHelper.saveCurrentTextSize(tv);
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    private int getDefaultFontSize(TextView tv){
        int size = 0;
        if (getActivity() != null){
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            size = (int)(Integer.valueOf((String)tv.getTag()) * displayMetrics.scaledDensity);
        }
        return size;
    }

    public void refresh(){
        refresh(false);
    }

    /**
     * init discards the cache so numbers are reloaded. If loading on init gives a SIMInfo with
     * both numbers empty, setEditMode(true) does the redraw, because it calls refresh(false)
     * itself. Otherwise the mode's views are shown, filled and given zoom handlers, and the empty
     * case shows the cannot-read snackbar. When mInfo stays null (no permissions, nothing saved),
     * no snackbar appears.
     */
    private void refresh(boolean init) {
        if (init) mInfo = null;
        if (getView() != null){
            // Old indefinite snackbars are cleared first so they don't pile up across redraws.
            hideAllSnack();
            getInfoFromSim(getView().getContext());
            if (init && mInfo != null && isEmpty(mInfo)){
                // on init without any phone number, switch to edit mode
                setEditMode(true);
            } else {
                setViewsVisibilityAccordingMode(mEditMode);
                updatePhoneArea(getView());
                initZoomArea(getView());
                if (mInfo != null && isEmpty(mInfo)){
                    showSnackBarPhoneCannotBeRead();
                }
            }
        }

    }

    public void initUI() {
        refresh(true);
    }

    /**
     * Order of sources is saved storage, then the SIM if permissions are granted. Without
     * permissions, the activity is asked to request them, but only in view mode. If permissions
     * are granted but nothing was obtained, an empty SIMInfo is used so the caller treats this as
     * "no number" rather than "not loaded".
     */
    private void getInfoFromSim(final Context context) {
        // get info of phone
        if (mInfo == null){
            mInfo = Storage.getSavedPhoneNumbers(context);
        }
        if (mInfo == null){
            if (PermissionUtil.checkAllPermissions(getActivity())){
                mInfo = PhoneUtil.getSIMInfo(context);
            } else if (mCallback != null && !mEditMode){
                mCallback.onPermissionsRequest();
            }
        }
        if (mInfo == null && PermissionUtil.checkAllPermissions(getActivity())){
            mInfo = new SIMInfo();
        }
    }

    private void updatePhoneArea(View v) {
        updatePhoneArea(v, mInfo);
    }

    /**
     * A null info gives four nulls, which clears every field and label.
     */
    private void updatePhoneArea(View v, SIMInfo info){

        String networkName = info != null ? info.getNetworkName() : null;
        String phone1 = info != null ? info.getPhoneNumber() : null;
        String networkName2 = info != null ? info.getNetworkName2() : null;
        String phone2 = info != null ? info.getPhoneNumber2() : null;
        updatePhoneArea(v, networkName, phone1, networkName2, phone2);

    }

    /**
     * True only when both numbers are empty; info must be non-null, as the callers check first.
     */
    private boolean isEmpty(SIMInfo info) {
        return TextUtils.isEmpty(info.getPhoneNumber()) && TextUtils.isEmpty(info.getPhoneNumber2());
    }

    private void updatePhoneArea(View v, String networkName, String phone1, String networkName2, String phone2) {
        if (v != null){
            // The mode comes from the current visibility of the edit group, not from mEditMode, so
            // setViewsVisibilityAccordingMode must run first, as refresh does.
            boolean editMode = v.findViewById(R.id.viewEditMode).getVisibility() == View.VISIBLE;
            if (editMode){
                // Set text into EditText
                updateEditTextView(v, phone1, R.id.etNumber);
                updateEditTextView(v, networkName, R.id.etNetworkName);
                updateEditTextView(v, phone2, R.id.etNumber2);
                updateEditTextView(v, networkName2, R.id.etNetworkName2);

                // The second SIM fields and the SIM1 hints are used only with permissions and both
                // numbers present. Example: phone1 "123" with an empty phone2 gives the single-SIM
                // hints and hides the second fields.
                if (PermissionUtil.checkAllPermissions(getActivity()) && !TextUtils.isEmpty(phone1) && !TextUtils.isEmpty(phone2)){
                    changeHint(v, R.id.tietNumber, R.string.hint_my_number_sim1);
                    changeHint(v, R.id.tietNetworkName, R.string.hint_title_sim1);
                    v.findViewById(R.id.tietNumber2).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.tietNetworkName2).setVisibility(View.VISIBLE);
                } else{
                    changeHint(v, R.id.tietNumber, R.string.hint_my_number_sim_single);
                    changeHint(v, R.id.tietNetworkName, R.string.hint_title_sim_single);
                    v.findViewById(R.id.tietNumber2).setVisibility(View.GONE);
                    v.findViewById(R.id.tietNetworkName2).setVisibility(View.GONE);
                }
                showKeyboard(v);

            } else {

                // Set text into TextView
                setTextColor(v, R.id.tvNetworkName);
                setTextColor(v, R.id.tvNumber);
                setTextColor(v, R.id.tvNetworkName2);
                setTextColor(v, R.id.tvNumber2);
                // updateTextView restores each label's saved zoom size before setting its text.
                updateTextView(v, networkName, R.id.tvNetworkName);
                updateTextView(v, phone1, R.id.tvNumber);
                // The second labels get new text only when they will be shown; otherwise they keep
                // their old text but are hidden below.
                if (PermissionUtil.checkAllPermissions(getActivity()) && !TextUtils.isEmpty(phone1) && !TextUtils.isEmpty(phone2)){
                    updateTextView(v, networkName2, R.id.tvNetworkName2);
                    updateTextView(v, phone2, R.id.tvNumber2);
                }
                if (PermissionUtil.checkAllPermissions(getActivity()) && !TextUtils.isEmpty(phone1) && !TextUtils.isEmpty(phone2)){
                    v.findViewById(R.id.tvNumber2).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.tvNetworkName2).setVisibility(View.VISIBLE);
                } else {
                    v.findViewById(R.id.tvNumber2).setVisibility(View.GONE);
                    v.findViewById(R.id.tvNetworkName2).setVisibility(View.GONE);
                }
                hideKeyboard(v);
            }
        }
    }

    @SuppressWarnings("ResourceType")
    private void setTextColor(View v, int id){
        TextView tv = v.findViewById(id);
        if (isItCustomPhones(v.getContext())){
            tv.setTextColor(ContextCompat.getColor(v.getContext(), R.color.colorPrimary));
        } else {
            TextView tvDefaultTextColorKeeper = v.findViewById(R.id.tvDefaultTextColorKeeper);
            tv.setTextColor(tvDefaultTextColorKeeper.getTextColors());
        }

    }

    /**
     * The hint is set on the TextInputLayout that wraps the field, not on the EditText.
     */
    private void changeHint(View v, int viewId, int hintId) {
        TextInputLayout textInputLayout;
        if (v != null){
            textInputLayout = v.findViewById(viewId);
            textInputLayout.setHint(getString(hintId));
        }

    }

    /**
     * Focuses the first number field and then asks the input method to show the keyboard for it.
     */
    private void showKeyboard(View v){
        if (v != null){
            findFocus(v, R.id.etNumber);
            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(v.findViewById(R.id.etNumber), 0);
        }
    }

    /**
     * Focus is removed from all four fields before the keyboard is hidden for this window.
     */
    private void hideKeyboard(View v){
        if (v != null){
            clearFocus(v, R.id.etNetworkName);
            clearFocus(v, R.id.etNumber);
            clearFocus(v, R.id.etNetworkName2);
            clearFocus(v, R.id.etNumber2);
            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }

    }

    private void findFocus(View v, int id) {
        EditText et = v.findViewById(id);
        if (et != null) et.requestFocus();
    }

    private void clearFocus(View v, int id) {
        EditText et = v.findViewById(id);
        if (et != null) et.clearFocus();
    }

    /**
     * When value is non-empty, existing text is removed and then value is appended; an empty or
     * null value goes to setText. Either way the field ends up holding exactly value.
     */
    private void updateEditTextView(View v, String value, int id) {

        EditText et = v.findViewById(id);
        if (et != null && !TextUtils.isEmpty(value)){
            if (et.length() > 0) {
                if (et.getText() != null) et.getText().clear();
            } else {
                et.setText("");
            }
            et.append(value);
        } else if (et != null){
            et.setText(value);
        }

    }

    private void updateTextView(View v, String value, int id) {
        TextView tv = v.findViewById(id);
        if (tv != null){
            FontSizeHelper.restoreSavedTextSize(tv);
            tv.setText(value);
        }
    }

    /**
     * The callback fires only on a real change, but refresh always runs, so calling with the
     * current mode still redraws.
     */
    public void setEditMode(boolean edit) {
        if (edit != mEditMode){
            mEditMode = edit;
            if (mCallback != null) mCallback.onChangedMode(edit);

        }
        refresh(false);

    }

    public void setViewsVisibilityAccordingMode(boolean editModeOn){
        View v = getView();
        if (v != null){
            View viewViewMode = v.findViewById(R.id.viewViewMode);
            View viewEditMode = v.findViewById(R.id.viewEditMode);

            // Only viewViewMode is null-checked; the layout is expected to hold both groups.
            if (viewViewMode != null){
                viewEditMode.setVisibility(editModeOn ? View.VISIBLE : View.GONE);
                viewViewMode.setVisibility(!editModeOn ? View.VISIBLE : View.GONE);

            }
        }
    }

    private void hideAllSnack(){
        if (mSnackBarPhoneCannotBeRead != null) mSnackBarPhoneCannotBeRead.dismiss();
        if (mSnackBarAddNumber != null) mSnackBarAddNumber.dismiss();
    }

    /**
     * If either number is empty, the singular prefix is used with the first non-empty number,
     * preferring phone1. Example: "111" and "222" give the plural prefix, "111", the "and" string
     * and "222", separated by spaces. Returns null when nothing is loaded.
     */
    public String getTextNumberToShare() {
        String result = null;
        if (mInfo != null){
            if (TextUtils.isEmpty(mInfo.getPhoneNumber()) || TextUtils.isEmpty(mInfo.getPhoneNumber2()) ){
                result = getString(R.string.text_share_sg) + " " + (!TextUtils.isEmpty(mInfo.getPhoneNumber()) ? mInfo.getPhoneNumber() : mInfo.getPhoneNumber2());
            } else {
                result = getString(R.string.text_share_pl) + " " + mInfo.getPhoneNumber() + " " + getString(R.string.text_and) + " " + mInfo.getPhoneNumber2();
            }
        }
        return result;
    }

    /**
     * In edit mode, the SIM numbers are only put into the fields and nothing is saved until
     * savePhoneNumber. In view mode, a confirmation dialog is shown; confirming erases the saved
     * numbers, reloads through refresh(true) and tells the activity to update its menu.
     */
    public void restoreNumberByDefault() {

        if (mEditMode){
            // reload the numbers read from the SIM
            SIMInfo info = PhoneUtil.getSIMInfo(getContext());
            updatePhoneArea(getView(), info);
        } else {
            RestoreAlertDialogFragment restoreAlertDialogFragment = new RestoreAlertDialogFragment();
            restoreAlertDialogFragment.setOnRestorePhoneListener(new RestoreAlertDialogFragment.OnRestorePhoneListener() {
                @Override
                public void onRestoreNumber() {
                    // clear the saved numbers
                    Storage.savePhoneNumbers(null, getContext());
                    MainFragment.this.refresh(true);
                    if (mCallback != null) mCallback.onUpdateMenuVisibility();
                }
            });
            restoreAlertDialogFragment.show(getFragmentManager(),RestoreAlertDialogFragment.TAG);
        }

    }


    /**
     * Reads storage on every call; any saved set of numbers counts as custom.
     */
    public static boolean isItCustomPhones(Context context){
        return Storage.getSavedPhoneNumbers(context) != null;
    }

    /**
     * Saves and returns true only if at least one of the four fields is non-empty. When all are
     * empty it returns false and leaves mInfo and storage unchanged. An existing mInfo is
     * overwritten in place.
     */
    public boolean savePhoneNumber() {
        boolean result = false;
        View v = getView();
        if (v != null){
            String strNetworkName = ((TextView)v.findViewById(R.id.etNetworkName)).getText().toString();
            String strPhone = ((TextView)v.findViewById(R.id.etNumber)).getText().toString();
            String strNetworkName2 = ((TextView)v.findViewById(R.id.etNetworkName2)).getText().toString();
            String strPhone2 = ((TextView)v.findViewById(R.id.etNumber2)).getText().toString();

            if (!TextUtils.isEmpty(strNetworkName) || !TextUtils.isEmpty(strPhone) || !TextUtils.isEmpty(strNetworkName2) || !TextUtils.isEmpty(strPhone2)){
                result = true;
                if (mInfo == null) mInfo = new SIMInfo();
                mInfo.setNetworkName(strNetworkName);
                mInfo.setPhoneNumber(strPhone);
                mInfo.setNetworkName2(strNetworkName2);
                mInfo.setPhoneNumber2(strPhone2);

                // * Save the numbers
                Storage.savePhoneNumbers(mInfo, getContext());
            }

        }
        return result;
    }

    /**
     * Both attach overloads route to initCallback, so the listener is set whichever one the
     * framework calls.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        initCallback(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        initCallback(context);
    }

    /**
     * A host that does not implement the listener fails at attach time, with a message naming that
     * host.
     */
    private void initCallback(Object objAttach){
        try {
            this.mCallback = (MainFragmentListener) objAttach;
        } catch (ClassCastException e){
            throw new ClassCastException(objAttach.toString() + " must implement MainFragmentListener");
        }
    }

    /**
     * In edit mode, only the message is shown; in view mode, the snackbar offers an action that
     * switches to edit mode. Both stay until they are dismissed.
     */
    private void showSnackBarPhoneCannotBeRead(){

        if (getView() != null){
            if (mEditMode){
                // show sb
                mSnackBarPhoneCannotBeRead = Snackbar.make(getView(), R.string.phone_cannot_be_read, Snackbar.LENGTH_INDEFINITE);
                mSnackBarPhoneCannotBeRead.show();
            } else {
                // show snack with add button
                mSnackBarAddNumber = Snackbar.make(getView(), R.string.phone_cannot_be_read, Snackbar.LENGTH_INDEFINITE);
                mSnackBarAddNumber.setAction(getString(R.string.btn_add_number), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setEditMode(true);
                    }
                });
                mSnackBarAddNumber.show();
            }
        }

    }

    /**
     * This interface must be implemented by activities that contain this fragment
     */
    public interface MainFragmentListener{
        /**
         * Called after a restore erases the saved numbers.
         */
        void onUpdateMenuVisibility();
        /**
         * Called from setEditMode only when the mode actually changes.
         */
        void onChangedMode(boolean editMode);
        /**
         * Called when permissions are missing, nothing is saved and the view is not in edit mode.
         */
        void onPermissionsRequest();
    }
}
