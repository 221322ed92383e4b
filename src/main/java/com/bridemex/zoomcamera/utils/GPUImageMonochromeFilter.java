package com.bridemex.zoomcamera.utils;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Tints the picture in one colour: intensity 1 shows only the colour's shades, 0 the original.
 */
public class GPUImageMonochromeFilter extends GPUImageFilter {
    private final float intensity;
    private final float[] color;

    public GPUImageMonochromeFilter(float intensity, float[] color) {
        this.intensity = intensity;
        // The caller's array is kept as it is, so later changes to it reach this filter.
        this.color = color;
    }
}
