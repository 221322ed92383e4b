/*
 * Robolectric tests of the camera screen, driven through its views, the shadow camera, sensors,
 * permissions and MediaStore. Before each test Host.setUp(2) installs two cameras and grants the
 * permissions, and start builds MainActivity and runs what it has posted. Helpers press buttons
 * for a length of simulated time, send touches, read labels and drawables, query MediaStore
 * tables, and reach the open Camera through the activity's private cameraLoader field. Saved
 * settings and the FileManager singleton are shared state between starts, which the restart test
 * relies on.
 */
package com.bridemex.zoomcamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridemex.zoomcamera.utils.CameraLoader;
import com.bridemex.zoomcamera.utils.FileManager;
import com.bridemex.zoomcamera.utils.GPUImageMonochromeFilter;
import com.bridemex.zoomcamera.utils.UserDefaults;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        // Two cameras, so the switch button is shown unless a test replaces them.
        Host.setUp(2);
    }

    private static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the tasks MainActivity posted while starting, without advancing the clock.
        idle(0);
        return controller;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static Camera camera(MainActivity activity) {
        // Reads the private field by name; renaming cameraLoader in MainActivity breaks every test
        // that uses this.
        return ((CameraLoader) ReflectionHelpers.getField(activity, "cameraLoader")).getCamera();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void touch(View view, int action) {
        // Down time and event time 0, touch at x 100, y 100, no meta keys.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, 100, 0));
    }

    /** Holds a button down for the given time, as the user would. */
    private static void hold(MainActivity activity, int id, long millis) {
        View button = activity.findViewById(id);
        touch(button, MotionEvent.ACTION_DOWN);
        // The simulated time between down and up decides how many repeat steps a held button
        // takes.
        idle(millis);
        touch(button, MotionEvent.ACTION_UP);
        // A further 200 ms lets work posted by the release run.
        idle(200);
    }

    /** The paths that a MediaStore table lists. */
    private static List<String> media(MainActivity activity, Uri table) {
        List<String> paths = new ArrayList<>();
        // The "_data" column holds each row's file path; the cursor is closed by
        // try-with-resources.
        try (Cursor rows = activity.getContentResolver().query(table, new String[]{"_data"}, null, null, null)) {
            while (rows.moveToNext()) {
                paths.add(rows.getString(0));
            }
        }
        return paths;
    }

    private static int lightOn(MainActivity activity, int id) {
        // Returns the drawable resource id the ImageView's image was created from, so tests
        // compare it against R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The README's start: the launcher's activity shows the preview with every control. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startsLikeTheLauncher() throws Exception {
        // The activity is found from the manifest's launcher entry rather than by naming
        // MainActivity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.bridemex.zoomcamera");
        @SuppressWarnings("unchecked")
        Class<MainActivity> launcher = (Class<MainActivity>) Class.forName(launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        idle(0);
        RelativeLayout layRoot = activity.findViewById(R.id.layRoot);
        assertTrue(layRoot.getChildAt(0) instanceof GPUImageView);
        // The preview is running on the camera opened at start.
        assertTrue(shadowOf(camera(activity)).isPreviewing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnSwitchCamera).getVisibility());

        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Native graphics mode makes the decor view actually draw, so the saved PNG shows the
        // screen.
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/camera-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void withOneCameraTheSwitchIsHidden() {
        // The two cameras from setUp are removed before a single one is added, so only one camera
        // remains.
        ShadowCamera.clearCameraInfo();
        Host.setUp(1);
        assertEquals(View.INVISIBLE, start().get().findViewById(R.id.btnSwitchCamera).getVisibility());
    }

    @Test
    public void withoutCameraPermissionThePermissionScreenAsksAndReturns() {
        // Without the camera permission MainActivity finishes and starts PermissionsActivity
        // instead.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        MainActivity main = start().get();
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), next.getComponent().getClassName());

        PermissionsActivity granted = Robolectric.buildActivity(PermissionsActivity.class, next).setup().get();
        // The request covers the camera permission alone.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(granted).getLastRequestedPermission().requestedPermissions);
        // A granted result starts MainActivity again and finishes the permission screen.
        granted.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(MainActivity.class.getName(), shadowOf(granted).getNextStartedActivity().getComponent().getClassName());
        assertTrue(granted.isFinishing());

        PermissionsActivity refused = Robolectric.buildActivity(PermissionsActivity.class, next).setup().get();
        refused.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        // Only the permission request itself was started.
        assertNull(shadowOf(refused).getNextStartedActivity().getComponent());
        // A refusal shows the camera_permission string as a toast and still finishes.
        assertEquals(refused.getString(R.string.camera_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());
    }

    /** Holding ZOOM + speeds up: 1 + 0.1 + 0.2 + ... + 0.6 = 3.1, camera ratio 2x..4x. */
    @Test
    public void holdingZoomPlusZoomsThroughTheCamera() {
        MainActivity activity = start().get();
        Camera.Parameters parameters = camera(activity).getParameters();
        parameters.set("zoom-supported", "true");
        // Zoom ratios are in hundredths: 1x, 2x and 4x at indexes 0, 1 and 2.
        parameters.set("zoom-ratios", "100,200,400");
        parameters.setZoom(0);
        // 650 ms of holding gives the six growing steps from the comment above.
        hold(activity, R.id.btnZoomPlus, 650);
        assertEquals("3. 1 X ZOOM", text(activity, R.id.txtZoom));
        // A zoom of 3.1 sits between 2x and 4x, and the camera is set to index 1, the 2x ratio.
        assertEquals(1, camera(activity).getParameters().getZoom());
    }

    /** A camera that another app holds: opening it throws. */
    @Implements(Camera.class)
    public static class ShadowHeldCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            // The exception stands for a camera that another app is holding.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = ShadowHeldCamera.class)
    public void zoomAndExposureStillWorkWhenTheCameraCannotBeOpened() {
        MainActivity activity = start().get();
        // With no camera the zoom label still moves by one step of 0.1.
        hold(activity, R.id.btnZoomPlus, 50);
        assertEquals(" 1. 1 X ZOOM", text(activity, R.id.txtZoom));
        hold(activity, R.id.btnAmpPlus, 50);
        assertEquals("30.000 % AMP", text(activity, R.id.txtExpPercent));
    }

    @Test
    public void zoomIsClampedAndScalesPastTheLargestRatio() {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        // Zoom is clamped at both ends: 0.5 becomes 1.0 and 50 becomes 45.0.
        activity.zoomTo(0.5f);
        assertEquals(" 1.0 X ZOOM", text(activity, R.id.txtZoom));
        activity.zoomTo(50);
        assertEquals("45.0 X ZOOM", text(activity, R.id.txtZoom));

        Camera.Parameters parameters = camera(activity).getParameters();
        parameters.set("zoom-supported", "true");
        parameters.set("zoom-ratios", "100,200,400");
        // With zoom ratios up to 4x a zoom of 2 leaves the camera at index 0.
        activity.zoomTo(2);
        assertEquals(0, camera(activity).getParameters().getZoom());
        // A zoom of 6 uses the largest ratio, index 2, and the remaining factor is 6 / 4 = 1.5.
        activity.zoomTo(6);
        assertEquals(2, camera(activity).getParameters().getZoom());
        controller.pause();
        // Pausing saves that remaining factor under "currentScale".
        assertEquals(1.5f, UserDefaults.getFloat(activity, "currentScale", 0), 0.001f);
    }

    /** Holding AMP + reaches the top of -2..5. */
    @Test
    public void holdingAmpPlusRaisesExposureToItsTop() {
        MainActivity activity = start().get();
        // At exposure 0 on the range -2..5 the level is 2 / 7, about 28.57 percent.
        assertEquals("28.57 1 % AMP", text(activity, R.id.txtExpPercent));
        hold(activity, R.id.btnAmpPlus, 1500);
        // 1.5 s of holding is enough to reach exposure 5, shown as 100 percent.
        assertEquals(" 100 % AMP", text(activity, R.id.txtExpPercent));
        assertEquals("000 % 000", text(activity, R.id.txtAmp));
        // A value under -2 is clamped to the bottom, shown as 0 percent.
        activity.exposureTo(-3);
        assertEquals("  0.000 % AMP", text(activity, R.id.txtExpPercent));
        assertEquals("00.000 % 000", text(activity, R.id.txtAmp));
    }

    /** The effects cycle standard, red, green, yellow and back, one light on. */
    @Test
    public void effectButtonCyclesTheTints() {
        MainActivity activity = start().get();
        View effect = activity.findViewById(R.id.btnEffect);
        // One click moves from standard to red and puts a monochrome filter second in the
        // preview's filter group.
        effect.performClick();
        assertEquals(R.drawable.red_light_on, lightOn(activity, R.id.redLight));
        assertEquals(R.drawable.standard_light_off, lightOn(activity, R.id.standardLight));
        GPUImageView preview = (GPUImageView) ((RelativeLayout) activity.findViewById(R.id.layRoot)).getChildAt(0);
        assertTrue(((GPUImageFilterGroup) preview.getFilter()).getFilters().get(1) instanceof GPUImageMonochromeFilter);
        effect.performClick();
        effect.performClick();
        effect.performClick();
        // Four clicks in all bring the effect back to standard.
        assertEquals(R.drawable.standard_light_on, lightOn(activity, R.id.standardLight));
        assertEquals(3, ((GPUImageFilterGroup) preview.getFilter()).getFilters().size());
    }

    /** The torch goes on and off; without a flash a toast says so. */
    @Test
    public void flashButtonTogglesTheTorch() {
        MainActivity activity = start().get();
        activity.findViewById(R.id.btnFlash).performClick();
        // The shadow package manager reports no flash feature by default, so the torch click only
        // shows a toast.
        assertEquals("Sorry, your device doesn't support flash light!", ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // A new activity is started after the flash feature is turned on.
        activity = start().get();
        View flash = activity.findViewById(R.id.btnFlash);
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(activity).getParameters().getFlashMode());
        // The button's selected state follows the torch, on after the first click and off after
        // the second.
        assertTrue(flash.isSelected());
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(activity).getParameters().getFlashMode());
        assertFalse(flash.isSelected());
    }

    /** Movement asks for focus that the timer performs; with auto focus off, a touch focuses. */
    @Test
    public void movementFocusesAutomaticallyAndTouchFocusesOtherwise() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        MainActivity activity = start().get();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.8f}).build());
        // Two readings that differ by 2 on the x axis count as movement.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{2, 0, 9.8f}).build());
        idle(600);
        // Idling the looper alone leaves no focus request yet.
        assertFalse(shadowOf(camera(activity)).hasRequestedAutoFocus());
        // The focus request appears only after real time passes as well, so this sleep cannot be
        // replaced by more idling.
        Thread.sleep(1100);
        idle(600);
        assertTrue(shadowOf(camera(activity)).hasRequestedAutoFocus());

        // The click turns automatic focus off, shown by the button no longer being selected.
        activity.findViewById(R.id.focusButton).performClick();
        assertFalse(activity.findViewById(R.id.focusButton).isSelected());
        // With auto focus off, touching the preview shows the focus marker and sets one focus area
        // on the camera.
        touch(((RelativeLayout) activity.findViewById(R.id.layRoot)).getChildAt(0), MotionEvent.ACTION_DOWN);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgFocus).getVisibility());
        assertEquals(1, camera(activity).getParameters().getFocusAreas().size());

        activity.findViewById(R.id.compassButton).performClick();
        // The compass button hides the target overlay.
        assertEquals(View.GONE, activity.findViewById(R.id.imgTarget).getVisibility());
    }

    /** A capture saves the frame as a JPEG that FileManager and MediaStore list. */
    @Test
    public void captureSavesAPhoto() {
        MainActivity activity = start().get();
        activity.findViewById(R.id.btnCapture).performClick();
        // The capture waits for auto focus; reporting success lets the frame be saved.
        shadowOf(camera(activity)).invokeAutoFocusCallback(true, camera(activity));
        idle(600);
        File[] files = Host.folder().listFiles();
        assertEquals(1, files.length);
        // The name is eight digits, an underscore, six digits and ".jpg".
        assertTrue(files[0].getName().matches("\\d{8}_\\d{6}\\.jpg"));
        assertTrue(files[0].length() > 0);
        // The new photo is appended as the last FileManager entry.
        assertEquals(files[0].getAbsolutePath(), FileManager.getInstance().getPath(FileManager.getInstance().getFilesCount() - 1));
        assertEquals(List.of(files[0].getAbsolutePath()), media(activity, MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
    }

    @Test
    public void refusedStorageShowsThePanelThatOpensSettings() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = start().get();
        activity.findViewById(R.id.btnCapture).performClick();
        // Capturing without storage access asks for it with request code 100.
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        View layInfo = activity.findViewById(R.id.layInfo);
        assertEquals(View.VISIBLE, layInfo.getVisibility());
        assertEquals(activity.getString(R.string.capture_permission), text(activity, R.id.txtInfo));
        // Back closes the information panel that the denial opened.
        activity.onBackPressed();
        assertEquals(View.GONE, layInfo.getVisibility());

        activity.findViewById(R.id.btnRecord).performClick();
        // Recording asks for the microphone under request code 200, and its denial shows
        // record_permission in the same panel.
        activity.onRequestPermissionsResult(200, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.record_permission), text(activity, R.id.txtInfo));
        ((RelativeLayout) layInfo).getChildAt(1).performClick();
        assertEquals(View.GONE, layInfo.getVisibility());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.bridemex.zoomcamera", settings.getDataString());
    }

    /** Recording counts up, locks gallery and switch, and ends in a listed .mp4. */
    @Test
    public void recordStartsAndStopsAVideo() throws Exception {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        View record = activity.findViewById(R.id.btnRecord);
        record.performClick();
        // While recording, the gallery and camera switch are disabled.
        assertFalse(activity.findViewById(R.id.imgGallery).isEnabled());
        assertFalse(activity.findViewById(R.id.btnSwitchCamera).isEnabled());
        activity.findViewById(R.id.btnEffect).performClick();
        // The effect click is ignored while recording, so the standard light stays on.
        assertEquals(R.drawable.standard_light_on, lightOn(activity, R.id.standardLight));
        // The duration label counts in real time, so the test sleeps instead of advancing the
        // looper clock.
        Thread.sleep(1200);
        idle(0);
        assertEquals("00:00:0 1", text(activity, R.id.txtDuration));

        // Stopping re-enables the gallery, resets the label and appends a new .mp4 from the
        // picture folder to FileManager and the MediaStore video table.
        record.performClick();
        assertTrue(activity.findViewById(R.id.imgGallery).isEnabled());
        assertEquals("00:00:00", text(activity, R.id.txtDuration));
        String path = FileManager.getInstance().getPath(FileManager.getInstance().getFilesCount() - 1);
        assertTrue(path.startsWith(Host.folder().getAbsolutePath()) && path.endsWith(".mp4"));
        assertTrue(new File(path).exists());
        assertEquals(List.of(path), media(activity, MediaStore.Video.Media.EXTERNAL_CONTENT_URI));

        // Leaving the app ends a recording in the same way.
        int files = FileManager.getInstance().getFilesCount();
        record.performClick();
        // Pausing while recording stops the recording and still appends one file.
        controller.pause();
        assertTrue(activity.findViewById(R.id.imgGallery).isEnabled());
        assertEquals("00:00:00", text(activity, R.id.txtDuration));
        assertEquals(files + 1, FileManager.getInstance().getFilesCount());
    }

    /** The switched camera, zoom, effect and toggles come back after a restart. */
    @Test
    public void switchedCameraAndSettingsSurviveARestart() {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.btnSwitchCamera).performClick();
        // The switch moves from camera 0 to camera 1.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        activity.zoomTo(3);
        activity.findViewById(R.id.btnEffect).performClick();
        activity.findViewById(R.id.focusButton).performClick();
        activity.findViewById(R.id.compassButton).performClick();
        // Destroying the activity ends this instance; the next start has only the saved settings
        // to go on.
        controller.pause().stop().destroy();

        activity = start().get();
        // The camera chosen before the restart, zoom 3, the red effect and both toggles turned off
        // come back after it.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals("3.0 X ZOOM", text(activity, R.id.txtZoom));
        assertEquals(R.drawable.red_light_on, lightOn(activity, R.id.redLight));
        assertFalse(activity.findViewById(R.id.focusButton).isSelected());
        assertEquals(View.GONE, activity.findViewById(R.id.imgTarget).getVisibility());
    }
}
