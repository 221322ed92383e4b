/*
 * Stand-in for GPUImage 1.x (not served): a filter of the preview chain. The GL renderer that
 * would run it is not rebuilt here.
 */
package jp.co.cyberagent.android.gpuimage;

/**
 * Empty here; the real class holds the GL shaders that draw frames.
 */
public class GPUImageFilter {
}
