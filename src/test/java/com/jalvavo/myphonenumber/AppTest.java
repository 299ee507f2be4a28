/*
 * Drives MainActivity end to end under Robolectric. Each test fakes the active SIMs and the
 * phone-state permission, builds the activity, then acts through the toolbar menu, the action-mode
 * bar, snackbars, dialogs and a faked permission answer, and checks views, stored numbers and
 * started intents. Every view helper reads the shared activity field, so start must run before any
 * of them. Each action is followed by idle so that posted main-looper work lands before the
 * asserts. Tests seed saved values through Storage directly, before the activity starts.
 */
package com.jalvavo.myphonenumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.Toolbar;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.jalvavo.myphonenumber.model.SIMInfo;
import com.jalvavo.myphonenumber.myphonenumber.R;
import com.jalvavo.myphonenumber.ui.activities.MainActivity;
import com.jalvavo.myphonenumber.util.Storage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's jobs, each started as the phone would: MyApplication, then MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * The single permission the app asks for, kept as an array because both the grant and the
     * faked permission answer take one.
     */
    private static final String[] PHONE = {Manifest.permission.READ_PHONE_STATE};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start and replaced on each call, so every helper sees the most recently built
     * activity.
     */
    private MainActivity activity;

    /** Sets the active SIMs as pairs of number and carrier, in a US network. */
    private void sims(String... numberAndCarrier) {
        // The arguments are read two at a time, so an odd count would index past the end.
        List<SubscriptionInfo> infos = new ArrayList<>();
        for (int i = 0; i < numberAndCarrier.length; i += 2) {
            // Pair index i gives id i+1 and slot i/2; for example, the third and fourth strings
            // become id 3 in slot 1.
            infos.add(SubscriptionInfoBuilder.newBuilder().setId(i + 1).setSimSlotIndex(i / 2)
                    .setNumber(numberAndCarrier[i]).setCarrierName(numberAndCarrier[i + 1])
                    .buildSubscriptionInfo());
        }
        // Sets the whole list, so a later call drops earlier SIMs instead of adding to them.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(infos);
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // The expected "(202) 555-0123" style of formatting depends on this US network country.
        shadowOf(telephony).setNetworkCountryIso("us");
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
    }

    private void start(boolean granted) {
        // With the grant in place, the activity's first check passes. Without it, the activity
        // requests the permission while starting, and a test answers that request later through
        // answerPermission.
        if (granted) shadowOf(app).grantPermissions(PHONE);
        // Setup runs the activity through create, start, resume and visible, so the first screen
        // is fully laid out.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        // Advances the clock one second and runs the tasks due in that time, so short delayed
        // posts such as snackbar or keyboard work also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private TextView text(int id) {
        return (TextView) activity.findViewById(id);
    }

    private boolean shown(int id) {
        View view = activity.findViewById(id);
        // A view missing from the layout counts as not shown, and isShown is also false when any
        // ancestor is hidden.
        return view != null && view.isShown();
    }

    private void menu(int id) {
        // Runs the item's action by id with no flags, then idles so that the app's response lands.
        toolbarMenu().performIdentifierAction(id, 0);
        idle();
    }

    private Menu toolbarMenu() {
        // The support library's action_bar id finds the Toolbar that holds the activity's menu
        // items.
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    /** Taps the action mode's item, as shown in the context bar. */
    private void action(int id) {
        // Searches from the decor view because the action mode's bar lies outside the content
        // view, and fails the test if no item with that id is found.
        assertTrue(clickAction(activity.getWindow().getDecorView(), id));
        idle();
    }

    private static boolean clickAction(View view, int id) {
        // Depth-first search: the first matching item view is clicked, and its true result stops
        // the loop in every ancestor.
        if (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData().getItemId() == id) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickAction(((ViewGroup) view).getChildAt(i), id)) return true;
            }
        }
        return false;
    }

    private String snackbar() {
        TextView tv = text(android.support.design.R.id.snackbar_text);
        // Returns null both when no snackbar view exists and when it is no longer shown, so tests
        // can assert that there is none.
        return tv != null && tv.isShown() ? tv.getText().toString() : null;
    }

    private void clickSnackbarAction() {
        // Fails with a null pointer if no snackbar action view exists.
        text(android.support.design.R.id.snackbar_action).performClick();
        idle();
    }

    private void answerPermission(int result) {
        // Only a grant changes the shadow's permission state; a denial leaves it not granted,
        // which matches the result sent below.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(PHONE);
        // As the system answers: through the activity's own dispatch, which ends the request.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", PHONE)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        // Request code 9 must match the activity's own request, as the denial test checks. The
        // requestPermissions key routes the answer to the activity's permission callback rather
        // than to its activity-result callback.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", 9,
                Activity.RESULT_OK, answer);
        idle();
    }

    private void save(String networkName, String number) {
        SIMInfo info = new SIMInfo();
        info.setNetworkName(networkName);
        info.setPhoneNumber(number);
        // Only the first SIM's name and number are written; the second-SIM fields stay null.
        Storage.savePhoneNumbers(info, app);
    }

    @Test
    public void viewShowsBothSimsFormattedAndRereadsThemWhenTheSimChanges() {
        sims("2025550123", "Acme", "2025550199", "Beta");
        start(true);
        assertEquals("Acme", text(R.id.tvNetworkName).getText().toString());
        assertEquals("(202) 555-0123", text(R.id.tvNumber).getText().toString());
        assertEquals("Beta", text(R.id.tvNetworkName2).getText().toString());
        assertEquals("(202) 555-0199", text(R.id.tvNumber2).getText().toString());

        // The second pair has no number, so both second-SIM views hide even though a carrier name
        // is still given.
        sims("2025550111", "Gamma", null, "Delta");
        // Without this broadcast the activity would keep showing the values it read first.
        app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
        idle();
        assertEquals("(202) 555-0111", text(R.id.tvNumber).getText().toString());
        assertFalse(shown(R.id.tvNumber2));
        assertFalse(shown(R.id.tvNetworkName2));
    }

    @Test
    public void denialShowsSnackbarThatOpensSettingsOnceAnsweredWithoutRationale() {
        sims("2025550123", "Acme");
        start(false);
        // The answers below reuse this request code 9.
        assertEquals(9, shadowOf(activity).getLastRequestedPermission().requestCode);
        answerPermission(PackageManager.PERMISSION_DENIED);
        // With no rationale flag set, the snackbar offers the settings screen instead of a new
        // request.
        assertEquals(app.getString(R.string.permission_is_reqiered), snackbar());
        assertEquals(app.getString(R.string.btn_go_settings),
                text(android.support.design.R.id.snackbar_action).getText().toString());
        clickSnackbarAction();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The intent opens this package's details screen through a package: URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void denialWithRationaleAsksAgainAndGrantShowsNumbers() {
        sims("2025550123", "Acme");
        start(false);
        // Set after start but before the answer, so the denial handling sees the rationale flag
        // and offers to ask again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PHONE[0], true);
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertEquals(app.getString(R.string.btn_ask_permissions),
                text(android.support.design.R.id.snackbar_action).getText().toString());
        Object first = shadowOf(activity).getLastRequestedPermission();
        clickSnackbarAction();
        // A different request object shows that the click made a new request rather than leaving
        // the first in place.
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());

        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertEquals("(202) 555-0123", text(R.id.tvNumber).getText().toString());
        assertNull(snackbar());
    }

    @Test
    public void restoreAskedBeforeTheGrantGoesOnAfterIt() {
        sims("2025550123", "Acme");
        // Saves in two steps, reading the first save back and adding a second number, so both SIMs
        // have stored values.
        save("Mine", "555");
        SIMInfo two = Storage.getSavedPhoneNumbers(app);
        two.setPhoneNumber2("556");
        Storage.savePhoneNumbers(two, app);
        start(false);
        // The saved number shows even though the permission is not granted.
        assertEquals("555", text(R.id.tvNumber).getText().toString());
        // Without the permission the second SIM stays hidden in view mode, as in edit mode.
        assertFalse(shown(R.id.tvNumber2));
        // Restore needs the SIM data, so without the permission no dialog opens. The snackbar's
        // action asks for the permission instead, and after the grant the confirmation dialog
        // appears.
        menu(R.id.menu_item_restore);
        assertNull(ShadowDialog.getLatestDialog());
        clickSnackbarAction();
        answerPermission(PackageManager.PERMISSION_GRANTED);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("(202) 555-0123", text(R.id.tvNumber).getText().toString());
    }

    @Test
    public void editSavesTheFieldsAndShowsThemInPrimaryColor() {
        sims("2025550123", "Acme", "2025550199", "Beta");
        start(true);
        menu(R.id.menu_item_edit);
        assertTrue(shown(R.id.viewEditMode));
        assertEquals("(202) 555-0123", text(R.id.etNumber).getText().toString());
        // Two SIMs give the per-SIM hint; with one SIM the single hint shows, as the empty-save
        // test checks.
        assertEquals(app.getString(R.string.hint_my_number_sim1),
                ((TextInputLayout) activity.findViewById(R.id.tietNumber)).getHint().toString());
        assertTrue(shown(R.id.tietNumber2));
        InputMethodManager imm = app.getSystemService(InputMethodManager.class);
        // Entering edit mode focuses the number field and opens the soft keyboard; saving closes
        // the keyboard again.
        assertTrue(text(R.id.etNumber).isFocused());
        assertTrue(shadowOf(imm).isSoftInputVisible());

        text(R.id.etNumber).setText("555");
        text(R.id.etNetworkName).setText("Mine");
        action(R.id.action_save);
        assertEquals("555", Storage.getSavedPhoneNumbers(app).getPhoneNumber());
        assertEquals("Mine", Storage.getSavedPhoneNumbers(app).getNetworkName());
        assertTrue(shown(R.id.viewViewMode));
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertEquals("555", text(R.id.tvNumber).getText().toString());
        // A saved number is drawn in the primary color.
        assertEquals(ContextCompat.getColor(app, R.color.colorPrimary), text(R.id.tvNumber).getCurrentTextColor());
    }

    @Test
    public void saveWithEveryFieldEmptyStaysInEditMode() {
        sims("2025550123", "Acme");
        start(true);
        menu(R.id.menu_item_edit);
        assertEquals(app.getString(R.string.hint_my_number_sim_single),
                ((TextInputLayout) activity.findViewById(R.id.tietNumber)).getHint().toString());
        text(R.id.etNumber).setText("");
        text(R.id.etNetworkName).setText("");
        // Every field empty counts as nothing to save: a toast appears, edit mode stays open and
        // nothing is stored.
        action(R.id.action_save);
        assertEquals(app.getString(R.string.text_nothing_to_save), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(R.id.viewEditMode));
        assertNull(Storage.getSavedPhoneNumbers(app));
    }

    @Test
    public void restoreDialogKeepsOnNegativeAndClearsOnPositive() {
        sims("2025550123", "Acme");
        save("Mine", "555");
        start(true);
        // The restore item is visible only while something is saved, and it hides again once the
        // positive answer clears storage.
        assertTrue(toolbarMenu().findItem(R.id.menu_item_restore).isVisible());
        menu(R.id.menu_item_restore);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("555", text(R.id.tvNumber).getText().toString());

        menu(R.id.menu_item_restore);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(Storage.getSavedPhoneNumbers(app));
        assertEquals("(202) 555-0123", text(R.id.tvNumber).getText().toString());
        assertFalse(toolbarMenu().findItem(R.id.menu_item_restore).isVisible());
    }

    @Test
    public void revertRefillsTheFieldsFromTheSimWithoutSaving() {
        sims("2025550123", "Acme");
        save("Mine", "555");
        start(true);
        menu(R.id.menu_item_edit);
        assertEquals("555", text(R.id.etNumber).getText().toString());
        // Revert refills the fields from the SIM, while storage still holds the old 555.
        action(R.id.action_revert);
        assertEquals("(202) 555-0123", text(R.id.etNumber).getText().toString());
        assertEquals("Acme", text(R.id.etNetworkName).getText().toString());
        assertEquals("555", Storage.getSavedPhoneNumbers(app).getPhoneNumber());
    }

    @Test
    public void shareSendsTheOneOrTwoNumberSentence() {
        sims("2025550123", "Acme");
        start(true);
        menu(R.id.menu_item_share);
        // The send intent arrives wrapped in a chooser, in its EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(app.getString(R.string.subject_share), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("My phone number is (202) 555-0123", send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

        sims("2025550123", "Acme", "2025550199", "Beta");
        app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
        idle();
        menu(R.id.menu_item_share);
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // With two numbers, the sentence switches to the plural and joins the numbers with "and".
        assertEquals("My phone numbers are (202) 555-0123 and (202) 555-0199",
                send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
    }

    @Test
    public void zoomChangesSizesByStepKeepsThemAfterRestartAndStopsBelowDefault() {
        sims("2025550123", "Acme");
        start(true);
        float number = text(R.id.tvNumber).getTextSize();
        float name = text(R.id.tvNetworkName).getTextSize();
        // One zoom-in adds 10 to both text sizes.
        activity.findViewById(R.id.acivZoomIn).performClick();
        assertEquals(number + 10, text(R.id.tvNumber).getTextSize(), 0.01);
        assertEquals(name + 10, text(R.id.tvNetworkName).getTextSize(), 0.01);

        // The second start builds a new activity, so the size of number+10 must come from stored
        // state.
        start(true);
        assertEquals(number + 10, text(R.id.tvNumber).getTextSize(), 0.01);
        // Starting from number+10, the four clicks stop at number-10 instead of number-30: two
        // steps down and then no further.
        for (int i = 0; i < 4; i++) activity.findViewById(R.id.acivZoomOut).performClick();
        assertEquals(number - 10, text(R.id.tvNumber).getTextSize(), 0.01);
    }

    @Test
    public void noReadableNumberOpensEditModeAndAddReturnsToIt() {
        // A SIM with a carrier but no number has nothing readable, so edit mode opens with the
        // cannot-read snackbar.
        sims(null, "Acme");
        start(true);
        assertTrue(shown(R.id.viewEditMode));
        assertEquals(app.getString(R.string.phone_cannot_be_read), snackbar());

        // Closing the action mode returns to view mode, where the snackbar then offers to add a
        // number.
        activity.findViewById(android.support.v7.appcompat.R.id.action_mode_close_button).performClick();
        idle();
        assertTrue(shown(R.id.viewViewMode));
        assertEquals(app.getString(R.string.btn_add_number),
                text(android.support.design.R.id.snackbar_action).getText().toString());
        clickSnackbarAction();
        assertTrue(shown(R.id.viewEditMode));
    }
}
