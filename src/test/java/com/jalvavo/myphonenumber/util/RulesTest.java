/*
 * Checks the helpers that MainActivity rests on, without building an activity: the stored version
 * record, the Storage save and read round trip, PhoneUtil's mapping of active subscriptions onto a
 * SIMInfo, and PermissionUtil's all-granted check. Each test talks to the shared application and
 * to Robolectric's shadow telephony services directly.
 */
package com.jalvavo.myphonenumber.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.jalvavo.myphonenumber.model.SIMInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/**
 * The start's version record, and the rules that the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startStoresTheManifestVersionCode() {
        // The value 1 must equal the manifest's version code, which is recorded when the
        // application starts, before any test body runs.
        assertEquals(1, Storage.getCurrentVersion(app));
    }

    @Test
    public void storageRemovesEmptyValuesAndNullClearsAll() {
        SIMInfo info = new SIMInfo();
        // An empty string counts as no value and reads back null, and unset fields stay null. The
        // second-SIM number alone is kept.
        info.setNetworkName("");
        info.setPhoneNumber2("555");
        Storage.savePhoneNumbers(info, app);
        SIMInfo saved = Storage.getSavedPhoneNumbers(app);
        assertNull(saved.getNetworkName());
        assertNull(saved.getPhoneNumber());
        assertEquals("555", saved.getPhoneNumber2());

        // Passing null clears everything, so the read returns null rather than an empty SIMInfo.
        Storage.savePhoneNumbers(null, app);
        assertNull(Storage.getSavedPhoneNumbers(app));
    }

    @Test
    public void simInfoFillsSlotsInOrderAndSkipsEmptySubscriptions() {
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("us");
        SubscriptionManager subscriptions = app.getSystemService(SubscriptionManager.class);
        // The first subscription fills the first slot. The second gives the second slot only a
        // network name, and the third, having neither a number nor a carrier, adds nothing.
        shadowOf(subscriptions).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setNumber("2025550123").setCarrierName("Acme").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setCarrierName("Beta").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(3).buildSubscriptionInfo());
        SIMInfo info = PhoneUtil.getSIMInfo(app);
        assertEquals("(202) 555-0123", info.getPhoneNumber());
        assertEquals("Acme", info.getNetworkName());
        assertNull(info.getPhoneNumber2());
        assertEquals("Beta", info.getNetworkName2());

        // A single subscription with neither a number nor a carrier yields null rather than an
        // empty SIMInfo.
        shadowOf(subscriptions).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo());
        assertNull(PhoneUtil.getSIMInfo(app));
    }

    @Test
    public void everyGrantedIsFalseOnAnyDenial() {
        // One denial among grants makes the whole result false.
        assertFalse(PermissionUtil.isEveryGranted(
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}, app));
        assertTrue(PermissionUtil.isEveryGranted(new int[]{PackageManager.PERMISSION_GRANTED}, app));
    }
}
