/*
 * Builds an AdMob request that registers every entry of the testDevices string array, plus one
 * fixed ID, as a test device.
 */
package com.vellaza;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public class Utils {
    public static AdRequest createAdRequest(Context context) {
        AdRequest.Builder builder = new AdRequest.Builder();
        // An empty array leaves only the fixed ID registered.
        String array[] = context.getResources().getStringArray(R.array.testDevices);
        for (String device : array) {
            builder.addTestDevice(device);
        }
        builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        return builder.build();
    }
}
