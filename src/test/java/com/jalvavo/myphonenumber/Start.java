/*
 * Runs the app once under JUnit as a launcher rather than a check. It builds up to two fake SIMs
 * from system properties, sets the network country and a ready SIM state, and grants the
 * phone-state permission. It then sets up MainActivity, drains the main looper and prints every
 * shown, non-empty text in the window's view tree. With no assertions, it passes whenever nothing
 * throws.
 */
package com.jalvavo.myphonenumber;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvavo.myphonenumber.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start here, not a test: Robolectric plays the phone. It sets the SIM(s) from
 * -Dnumber, -Dcarrier, -Dnumber2, -Dcarrier2 and -Dcountry (the network's country, "us" if not
 * given), grants READ_PHONE_STATE, starts MainActivity after MyApplication and prints the texts
 * that the screen then shows. See the README.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        List<SubscriptionInfo> sims = new ArrayList<>();
        // The empty suffix reads number and carrier; the suffix "2" reads number2 and carrier2.
        for (String slot : new String[]{"", "2"}) {
            String number = System.getProperty("number" + slot);
            String carrier = System.getProperty("carrier" + slot);
            // A slot with neither property is skipped, and ids and slot indexes follow the list
            // size, so a lone second SIM becomes id 1 in slot 0.
            if (number != null || carrier != null) {
                sims.add(SubscriptionInfoBuilder.newBuilder().setId(sims.size() + 1)
                        .setSimSlotIndex(sims.size()).setNumber(number).setCarrierName(carrier)
                        .buildSubscriptionInfo());
            }
        }
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(sims);
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setNetworkCountryIso(System.getProperty("country", "us"));
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs only the tasks already due, without the one-second clock advance the tests use, so
        // delayed posts are not printed.
        shadowOf(Looper.getMainLooper()).idle();
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A view that is not shown ends its whole subtree, since none of its children can be shown
        // either.
        if (!view.isShown()) return;
        // Texts print in depth-first order, each parent before its children.
        if (view instanceof TextView && !TextUtils.isEmpty(((TextView) view).getText())) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
