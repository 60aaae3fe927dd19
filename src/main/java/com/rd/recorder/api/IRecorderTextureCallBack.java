/*
 * Lets the app see each camera texture with its matrix and substitute another.
 */
package com.rd.recorder.api;

public interface IRecorderTextureCallBack {
    /**
     * Returns the texture to show; handing back textureId keeps the camera texture.
     */
    int onDrawFrame(int textureId, float[] matrix, int type);
}
