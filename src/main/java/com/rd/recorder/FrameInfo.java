/*
 * Plain holder for one frame's render inputs, passed with onFrameRendered and accepted back by
 * renderFrameInfo.
 */
package com.rd.recorder;

class FrameInfo {
    float[] matrix;
    int[] textureIds;
    int[] secondTextureIds;
    double scale;
    int texture;
    int renderFlag;
    GL2Renderer renderer;
}
