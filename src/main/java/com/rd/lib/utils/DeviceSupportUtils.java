/*
 * Reports whether the running Android release is JELLY_BEAN_MR2 or later, checked afresh on every
 * call.
 */
package com.rd.lib.utils;

import android.os.Build;

public class DeviceSupportUtils {
    /**
     * Frames can go to the encoder through a surface from JELLY_BEAN_MR2 on.
     */
    public static boolean checkSupportAllKeyFrame() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }
}
