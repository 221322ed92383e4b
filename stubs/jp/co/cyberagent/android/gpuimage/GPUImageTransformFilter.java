/*
 * Stand-in for GPUImage 1.x (not served): keeps the 4x4 transform that the renderer would apply.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageTransformFilter extends GPUImageFilter {
    private float[] transform3D;

    public void setTransform3D(float[] transform3D) {
        // Only stored; the real filter loads it into its shader.
        this.transform3D = transform3D;
    }
}
