package com.bridemex.zoomcamera.utils;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * Opens the chosen camera into the GPUImageView preview, switches between the device's cameras and
 * remembers the choice across restarts.
 */
public class CameraLoader {
    /**
     * Read once at construction. switchCamera takes the id modulo this, so it must be nonzero
     * before a switch.
     */
    public int NumberOfCameras;

    private final Activity activity;
    private GPUImageView gpuImageView;
    private Camera camera;
    private int cameraId;

    public CameraLoader(Activity activity) {
        this.activity = activity;
        NumberOfCameras = Camera.getNumberOfCameras();
    }

    public void restoreState(Context context) {
        // The id saved by saveState, or 0 on the first start.
        cameraId = UserDefaults.getInt(context, "cameraId", 0);
    }

    public void saveState(Context context) {
        UserDefaults.putInt(context, "cameraId", cameraId);
    }

    public void setGpuImageView(GPUImageView gpuImageView) {
        this.gpuImageView = gpuImageView;
    }

    public void openCamera() {
        camera = Camera.open(cameraId);
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // The picture is turned by the sensor's angle less the screen's; the front camera's is
        // mirrored, so the two angles add up there.
        int screenDegrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Adding 360 keeps the back-camera case from going negative before the modulo. Back sensor
        // 90 with the screen at 90 gives (90 - 90 + 360) % 360 = 0; front sensor 270 with the
        // screen at 90 gives (270 + 90) % 360 = 0.
        int degrees = front ? (info.orientation + screenDegrees) % 360 : (info.orientation - screenDegrees + 360) % 360;
        // setGpuImageView must have been called before openCamera.
        gpuImageView.setUpCamera(camera, degrees, front, false);
    }

    public Camera getCamera() {
        return camera;
    }

    public void releaseCamera() {
        // Does nothing when no camera is open, so it may be called more than once.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void switchCamera() {
        releaseCamera();
        // With two cameras the id goes 0, 1, 0.
        cameraId = (cameraId + 1) % NumberOfCameras;
        openCamera();
    }

    public void changeToPhoto() {
        setUpFor(false, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
    }

    public void changeToVideo() {
        setUpFor(true, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
    }

    /**
     * Sets the recording hint, and the continuous focus mode for photo or video where the camera
     * has it.
     */
    private void setUpFor(boolean recording, String focusMode) {
        // Before openCamera or after releaseCamera the change is skipped and not remembered.
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setRecordingHint(recording);
        // Where the camera lacks the mode, the focus mode stays as it was.
        if (parameters.getSupportedFocusModes().contains(focusMode)) {
            parameters.setFocusMode(focusMode);
        }
        camera.setParameters(parameters);
    }
}
