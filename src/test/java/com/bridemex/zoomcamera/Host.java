package com.bridemex.zoomcamera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;
import android.os.Environment;


import com.android.providers.media.MediaProvider;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** The device's part of a start under Robolectric: cameras, granted permissions, MediaStore, storage. */
public class Host {

    public static void setUp(int cameras) {
        for (int id = 0; id < cameras; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // facing takes the id, so camera 0 faces back (CAMERA_FACING_BACK is 0) and camera 1
            // faces front.
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        Application app = RuntimeEnvironment.getApplication();
        // Granted, so MainActivity opens the camera without the permission screen. Tests deny one
        // of these to reach that path.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // MediaStore inserts and queries reach this provider under the authority "media".
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // Public directories such as Pictures then lie under the test's external storage root.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // The loader's threads would show an image whenever they finish, in real time, even in a
        // window that a test has left behind or in the next test. No test reads the images.
        ImageLoader.getInstance().pause();
    }

    /** Pictures/<app_name>, where the app keeps what it captures. */
    public static File folder() {
        // Must match app_name, from which FileManager builds the same folder.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ZoomCamera");
        // Created here, so tests can write files before the app has made the folder.
        folder.mkdirs();
        return folder;
    }
}
