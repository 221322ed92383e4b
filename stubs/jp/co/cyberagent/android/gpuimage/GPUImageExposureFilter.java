/*
 * Stand-in for GPUImage 1.x (not served): keeps the exposure, in stops, that the renderer would
 * apply.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageExposureFilter extends GPUImageFilter {
    private float exposure;

    public GPUImageExposureFilter(float exposure) {
        this.exposure = exposure;
    }

    public void setExposure(float exposure) {
        // Only stored; the real filter passes it to its shader.
        this.exposure = exposure;
    }
}
