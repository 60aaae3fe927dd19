/*
 * Mutable holder for output size, view size and camera facing; toArray flattens all five for the
 * renderer.
 */
package com.rd.recorder.config;

public class PreviewConfig {
    private int width;
    private int height;
    private int viewWidth;
    private int viewHeight;
    private boolean frontCamera;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setOutputSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setViewSize(int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    public void setFrontCamera(boolean frontCamera) {
        this.frontCamera = frontCamera;
    }

    /**
     * The layout the native renderer reads.
     */
    public int[] toArray() {
        // For example, view 1080x1920, output 720x1280 and the back camera give {1080, 1920, 720,
        // 1280, 0}.
        return new int[]{viewWidth, viewHeight, width, height, frontCamera ? 1 : 0};
    }
}
