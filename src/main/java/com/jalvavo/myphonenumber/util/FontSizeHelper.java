/*
 * Stores a TextView's current text size under a key built from its view id and later reapplies it.
 */
package com.jalvavo.myphonenumber.util;

import android.util.TypedValue;
import android.widget.TextView;

public class FontSizeHelper {

    public static void saveCurrentTextSize(TextView textView) {
        if (textView != null) {
            Storage.putFloat(String.valueOf(textView.getId()), textView.getTextSize(), textView.getContext());
        }
    }

    public static void restoreSavedTextSize(TextView textView) {
        if (textView != null) {
            float fontSize = Storage.getFloat(String.valueOf(textView.getId()), textView.getContext());
            // getTextSize gives pixels, so the value is reapplied in px; Storage returns -1 for a
            // missing key, which fails this check and leaves the size unchanged.
            if (fontSize > 0) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            }
        }
    }
}
