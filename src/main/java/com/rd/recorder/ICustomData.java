/*
 * Supplies a bitmap on demand, which the renderer loads as its custom frame.
 */
package com.rd.recorder;

import android.graphics.Bitmap;

public interface ICustomData {
    Bitmap getBmp();
}
