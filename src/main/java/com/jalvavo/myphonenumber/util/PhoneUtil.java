package com.jalvavo.myphonenumber.util;

import android.content.Context;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.jalvavo.myphonenumber.model.SIMInfo;

import java.util.List;

public class PhoneUtil {


    public static boolean isSimReady(Context context) {
        TelephonyManager tm = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        // True only when the telephony service exists and the SIM reports READY.
        return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    public static SIMInfo getSIMInfo(Context context) {
        SIMInfo simInfo = null;
        TelephonyManager manager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        // SubscriptionManager and multi-SIM information exist only from API 22.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
            List<SubscriptionInfo> infos = subscriptionManager.getActiveSubscriptionInfoList();
            // A null list is treated the same as no subscriptions and leads to a null result.
            if (infos != null) {
                for (SubscriptionInfo subscriptionInfo : infos) {
                    String number = subscriptionInfo.getNumber();
                    number = formatNumber(number, manager);
                    String provider = subscriptionInfo.getCarrierName() != null ? subscriptionInfo.getCarrierName().toString() : null;
                    // Entries with neither a number nor a carrier are skipped; SIMInfo is created
                    // lazily, so the method returns null if every entry is empty.
                    if (!TextUtils.isEmpty(number) || !TextUtils.isEmpty(provider)) {
                        if (simInfo == null) {
                            simInfo = new SIMInfo();
                        }
                        // Index 0 fills the primary slot and every other index writes the second
                        // slot. With subscriptions [A, B, C], C overwrites B. If A is skipped as
                        // empty, B still lands in the second slot and the primary stays empty.
                        if (infos.indexOf(subscriptionInfo) == 0) {
                            simInfo.setPhoneNumber(number);
                            simInfo.setNetworkName(provider);
                        } else {
                            simInfo.setPhoneNumber2(number);
                            simInfo.setNetworkName2(provider);
                        }
                    }
                }
            }
        } else {

            String number = null;
            String provider = null;
            if (manager != null) {
                number = manager.getLine1Number();
                provider = manager.getNetworkOperatorName();
            }
            if (TextUtils.isEmpty(number) && manager != null) {
                try {
                    number = manager.getSubscriberId();
                } catch (Exception ignored) {
                }
            }

            if (!TextUtils.isEmpty(number) || !TextUtils.isEmpty(provider)) {
                simInfo = new SIMInfo();
                // Formatting runs only after the emptiness check, so a null from formatting still
                // yields a SIMInfo when a provider was found.
                number = formatNumber(number, manager);
                simInfo.setPhoneNumber(number);
                simInfo.setNetworkName(provider);
            }
        }
        return simInfo;
    }

    /**
     * A null number passes through unchanged. The two-argument form returns null when the number
     * can't be formatted for that country, and callers then treat it as empty.
     */
    private static String formatNumber(String number, TelephonyManager manager) {
        if (number != null) {
            String networkCountryIso = manager.getNetworkCountryIso();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                number = PhoneNumberUtils.formatNumber(number, networkCountryIso);
            } else {
                number = PhoneNumberUtils.formatNumber(number);
            }
        }
        return number;
    }
}
