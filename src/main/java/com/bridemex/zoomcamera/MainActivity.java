/*
 * Runs a full-screen magnifier camera. A GPUImageView shows the CameraLoader preview through a
 * filter group of scale transform, optional color tint, movie writer and exposure, and
 * hold-to-repeat buttons drive zoomTo and exposureTo. Zoom is split between the camera's hardware
 * zoom ratios and extra GPU scaling past the largest ratio. Photos are saved from the rendered
 * view, videos come from the movie writer, and both are registered with FileManager and the system
 * gallery. onResume builds the view, opens the camera and applies the effect, onPause tears these
 * down and persists settings, and in auto-focus mode an accelerometer listener plus a half-second
 * timer trigger focusing once the device settles.
 */
package com.bridemex.zoomcamera;

import android.Manifest;
import android.animation.Animator;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bridemex.zoomcamera.utils.CameraLoader;
import com.bridemex.zoomcamera.utils.FileManager;
import com.bridemex.zoomcamera.utils.GPUImageMonochromeFilter;
import com.bridemex.zoomcamera.utils.UserDefaults;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageMovieWriter;
import jp.co.cyberagent.android.gpuimage.GPUImageTransformFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * Acts as its own click and sensor listener; clicks are wired in onCreate and the accelerometer is
 * registered in onResume and unregistered in onPause.
 */
public class MainActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, SensorEventListener {
    /**
     * Owns the Camera; methods that touch it check getCamera() for null first, while updateZoom
     * relies on its catch block instead.
     */
    private CameraLoader cameraLoader;

    private ImageView btnFlash;
    private ImageView btnCapture;
    private ImageView btnRecord;
    private View btnEffect;

    /**
     * Both filter fields are replaced every time an effect is applied, so zoomTo and exposureTo
     * act on whatever the latest setXFilter built, and updateEffect has to run before either of
     * them.
     */
    private GPUImageExposureFilter exposureFilter;
    private GPUImageTransformFilter scaleFilter;

    /**
     * Index of the active effect, 0 standard, 1 red, 2 green, 3 yellow; it picks both the lit
     * indicator in updateLights and the filter chain in updateEffect.
     */
    private int currentEffect;

    /**
     * Clamped by exposureTo to -2..TOTAL_EXP; it is not saved by saveUserDefaults, so it starts at
     * 0 whenever the activity is created.
     */
    private float currentExp = 0;

    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    /**
     * Counted in whole seconds by the video timer task and reset to 0 by stopVideoTimer.
     */
    private long duration = 0;    //video length
    private TimerTask tTask;
    /**
     * Cancelled only in onDestroy; each recording schedules a fresh TimerTask on this same timer.
     */
    private Timer timerVideo;

    private RelativeLayout bottomBar;



    private ImageView imgFocus;

    private Handler focusHandler = new Handler();
    /**
     * Hides the focus indicator; touchFocus removes pending runs before showing it again, so a
     * hide queued for an earlier focus cannot cut the new one short.
     */
    private Runnable focusRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            imgFocus.setVisibility(View.GONE);
        }
    };

    /**
     * Shared by all four hold buttons: set on ACTION_DOWN and cleared on release, it is what ends
     * the repeat chain in touchedView.
     */
    boolean isPressed = false;

    private GPUImageView mGPUImageView;
    /**
     * Points at the writer inside the current filter group and is reassigned on every effect
     * change.
     */
    private GPUImageMovieWriter mMovieWriter;
    private File recordFile;

    private OrientationEventListener myOrientationEventListener;

    /**
     * Device-wide feature check done once in onCreate, not per camera.
     */
    private boolean hasFlash;
    private boolean isFlashOn;
    private boolean isRecording;
    private boolean autoFocusEnabled;
    private boolean compassEnabled;


    private RelativeLayout layRoot;


    private View layInfo;
    private TextView txtInfo;
    private TextView txtZoom;
    private TextView txtZoomHint;
    private TextView txtAmp;
    private TextView txtExpPercent;


    private ImageView focusButton;
    private ToggleButton compassButton;

    /**
     * Filled by initScreenSize from the default display; used to fit the bottom bar and as the
     * recording size.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Upper exposure bound; the lower bound of -2 is written inline in exposureTo.
     */
    private static final float TOTAL_EXP = 5;

    /**
     * Largest total zoom zoomTo accepts; whatever exceeds the camera's top hardware ratio is done
     * by GPU scaling.
     */
    private static final float TOTAL_ZOOM = 45;


    private TextView txtDuration;
    private View viewAnim;
    private ImageView imgGallery;
    private ImageView imgTarget;


    /**
     * Laid-out Y of the bottom bar, captured once so configBottomBar always offsets from the
     * original position.
     */
    private float bottomBarY = 0;
    private ImageView btnSwitchCamera;

    private ImageView imgAnim;

    /**
     * Extra scale applied by the transform filter; zoomTo sets it to the whole zoom and updateZoom
     * lowers it when hardware zoom covers part of it.
     */
    private float currentScale = 1;
    /**
     * Total zoom the user asked for, kept in 1..TOTAL_ZOOM by zoomTo and persisted through
     * UserDefaults.
     */
    private float currentZoom = 1;
    private long lastCapture;
    private long lastNeedFocus;
    private boolean needFocus;
    private long lastAdShown;
    private static final long AdInterval = 1 * 60 * 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones are locked to portrait; the isTablet resource lets tablets rotate.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        //Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        //Remove notification bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //set content view after the window features above
        setContentView(R.layout.activity_main);

        //ads
        adManager = new ads(MainActivity.this);
        adManager.forOnCreate(); //Init Ads
        lastAdShown = System.currentTimeMillis();

        // Screen size has to be known before configBottomBar runs from the layout listener below.
        initScreenSize();
        bottomBar = findViewById(R.id.bottomBar);
        layInfo = findViewById(R.id.layInfo);
        txtInfo = findViewById(R.id.txtInfo);
        txtZoom = findViewById(R.id.txtZoom);
        txtZoomHint = findViewById(R.id.txtZoomHint);
        txtExpPercent = findViewById(R.id.txtExpPercent);
        txtAmp = findViewById(R.id.txtAmp);

        focusButton = findViewById(R.id.focusButton);
        btnEffect = findViewById(R.id.btnEffect);
        compassButton = findViewById(R.id.compassButton);
        txtDuration = findViewById(R.id.txtDuration);
        viewAnim = findViewById(R.id.viewAnim);

        layRoot = findViewById(R.id.layRoot);
        imgFocus = findViewById(R.id.imgFocus);


        btnFlash = findViewById(R.id.btnFlash);
        btnCapture = findViewById(R.id.btnCapture);
        btnRecord = findViewById(R.id.btnRecord);
        imgGallery = findViewById(R.id.imgGallery);
        imgAnim = findViewById(R.id.imgAnim);

        imgTarget = findViewById(R.id.imgTarget);

        // The three light arrays share one index order with currentEffect, so entry i belongs to
        // effect i.
        lightsImageViews[0] = findViewById(R.id.standardLight);
        lightsImageViews[1] = findViewById(R.id.redLight);
        lightsImageViews[2] = findViewById(R.id.greenLight);
        lightsImageViews[3] = findViewById(R.id.yellowLight);

        offLights[0] = R.drawable.standard_light_off;
        offLights[1] = R.drawable.red_light_off;
        offLights[2] = R.drawable.green_light_off;
        offLights[3] = R.drawable.yellow_light_off;

        onLights[0] = R.drawable.standard_light_on;
        onLights[1] = R.drawable.red_light_on;
        onLights[2] = R.drawable.green_light_on;
        onLights[3] = R.drawable.yellow_light_on;

        focusButton.setOnClickListener(this);
        btnEffect.setOnClickListener(this);
        compassButton.setOnClickListener(this);
        btnFlash.setOnClickListener(this);
        btnCapture.setOnClickListener(this);
        btnRecord.setOnClickListener(this);
        imgGallery.setOnClickListener(this);

        // The four hold buttons use touchListener rather than click listeners so that holding
        // repeats the step.
        findViewById(R.id.btnZoomPlus).setOnTouchListener(touchListener);
        findViewById(R.id.btnZoomMinus).setOnTouchListener(touchListener);
        findViewById(R.id.btnAmpPlus).setOnTouchListener(touchListener);
        findViewById(R.id.btnAmpMinus).setOnTouchListener(touchListener);

        // Created before the switch-camera check just below, which reads its camera count.
        cameraLoader = new CameraLoader(this);

        btnSwitchCamera = findViewById(R.id.btnSwitchCamera);
        btnSwitchCamera.setOnClickListener(this);

        if(cameraLoader.NumberOfCameras < 2)
        {
            btnSwitchCamera.setVisibility(View.INVISIBLE);
        }

        //orientation
        myOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL)
        {
            // Called with the device angle in degrees, or ORIENTATION_UNKNOWN when the device lies
            // flat; it only runs between enable in onResume and disable in onPause.
            @Override
            public void onOrientationChanged(int orientation)
            {
                if(orientation != ORIENTATION_UNKNOWN)
                {
                    if(orientation >= 340 || orientation < 20)
                    {
                        screenDegree = 0;
                    }
                    else if(orientation >= 70 && orientation < 110)
                    {
                        screenDegree = 90;
                    }
                    else if(orientation >= 160 && orientation < 200)
                    {
                        screenDegree = 0;
                    }
                    else if(orientation >= 250 && orientation < 290)
                    {
                        screenDegree = 270;
                    }

                    screenDegree = 0;
                }
            }
        };


        // When the feature is absent the flash button shows a toast instead of toggling.
        hasFlash = getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        // Below JELLY_BEAN_MR2 the record button is hidden, so startRecording cannot be reached
        // there.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            btnRecord.setVisibility(View.GONE);
        }

        // One timer for the whole activity lifetime; each recording puts its own task on it.
        timerVideo = new Timer();

        // Saved values are read here, but zoom and exposure reach the filters only in onResume,
        // once updateEffect has built them.
        currentZoom = UserDefaults.getFloat(this, "currentZoom", 1);
        currentScale = UserDefaults.getFloat(this, "currentScale", 1);
        autoFocusEnabled = UserDefaults.getBoolean(MainActivity.this, "autoFocusEnabled", true);
        compassEnabled = UserDefaults.getBoolean(this, "compassEnabled", true);
        currentEffect = UserDefaults.getInt(this, "currentEffect", 0);

        // Paired with cameraLoader.saveState in saveUserDefaults.
        cameraLoader.restoreState(this);

        focusButton.setSelected(autoFocusEnabled);
        compassButton.setChecked(compassEnabled);
        updateCompassView();
        updateLights();

        if(!getResources().getBoolean(R.bool.isTablet))
        {
            // The bar's Y is only known after layout, so sizing waits for the first global layout
            // pass and then removes the listener so it runs once; the two removal calls differ
            // only by API level.
            bottomBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout()
                {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    {
                        bottomBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    else
                    {
                        bottomBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    // The guard keeps the first laid-out Y even if this ran again after
                    // configBottomBar had already moved the bar.
                    if(bottomBarY == 0)
                    {
                        bottomBarY = bottomBar.getY();

                    }

                    configBottomBar();
                }
            });
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Cancelling also ends a running video timer task; a cancelled Timer cannot schedule
        // again, which is why this happens only at destroy.
        timerVideo.cancel();
    }

    /**
     * Scales the bar so its background bitmap spans the screen width. Example: screen 1080, bitmap
     * 720 gives scale 1.5 and X (1080 - 720) / 2 = 180; a 200 px tall bar grows to 300, and since
     * scaling is about its center it would rise 50 px, so Y adds |300 - 200| / 2 = 50 to keep the
     * top edge at bottomBarY. With matching widths the bar is just placed at X 0.
     */
    private void configBottomBar()
    {
        Bitmap bg = BitmapFactory.decodeResource(getResources(), R.drawable.bg_bottom);
        if(screenWidth != bg.getWidth())
        {
            float bgScale = screenWidth / (float) bg.getWidth();

            bottomBar.setScaleX(bgScale);
            bottomBar.setScaleY(bgScale);
            bottomBar.setX((screenWidth - bg.getWidth()) / 2);
            bottomBar.setY(bottomBarY + Math.abs((bottomBar.getHeight() * bgScale - bottomBar.getHeight()) / 2));
        }
        else
        {
            bottomBar.setX(0);
        }
    }

    /**
     * Runs from onPause, so zoom, focus mode, compass and effect survive the activity together
     * with the camera loader's own state.
     */
    private void saveUserDefaults()
    {
        UserDefaults.putFloat(this, "currentZoom", currentZoom);
        UserDefaults.putFloat(this, "currentScale", currentScale);
        UserDefaults.putBoolean(MainActivity.this, "autoFocusEnabled", autoFocusEnabled);
        UserDefaults.putBoolean(this, "compassEnabled", compassEnabled);
        UserDefaults.putInt(this, "currentEffect", currentEffect);
        cameraLoader.saveState(this);
    }

    /**
     * Per-tick change for the hold buttons; touchedView raises it by 0.1 on each repeat and resets
     * it to 0.1 after release, so a long press accelerates.
     */
    float step = 0.1f;

    View.OnTouchListener touchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(final View view, MotionEvent event)
        {
            // Returning true consumes every event, which is what lets the button receive the later
            // ACTION_UP or ACTION_CANCEL that ends the repeat.
            switch(event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    isPressed = true;
                    view.setPressed(true);
                    touchedView(view);

                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    isPressed = false;
                    // Pressed state is cleared 100 ms later so even a quick tap shows the pressed
                    // look.
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            view.setPressed(false);
                        }
                    }, 100);
                    break;
            }

            return true;
        }
    };

    /**
     * Applies one step, then re-posts itself every 100 ms while isPressed holds. Trace for zoom
     * plus: down adds 0.1, then 0.2, then 0.3, a total of 0.6 after three ticks; after release the
     * next posted run still raises step but lands in the else branch, which resets it to 0.1 and
     * ends the chain.
     */
    private void touchedView(final View view)
    {
        if(isPressed)
        {
            int id = view.getId();
            switch(id)
            {
                case R.id.btnZoomPlus:
                    zoomTo(currentZoom + step);
                    break;
                case R.id.btnZoomMinus:
                    zoomTo(currentZoom - step);
                    break;
                case R.id.btnAmpPlus:
                    exposureTo(currentExp + step);
                    break;
                case R.id.btnAmpMinus:
                    exposureTo(currentExp - step);
                    break;
            }


            // repeat while the button is held, speeding up each time
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    step += 0.1;
                    touchedView(view);
                }
            }, 100);
        }
        else
        {
            step = 0.1f;
        }
    }

    private void updateCompassView()
    {
        if(compassEnabled)
        {
            imgTarget.setVisibility(View.VISIBLE);
        }
        else
        {
            imgTarget.setVisibility(View.GONE);
        }
    }

    private ImageView[] lightsImageViews = new ImageView[4];
    //
    private int[] offLights = new int[4];
    private int[] onLights = new int[4];

    /**
     * Lights exactly the entry that matches currentEffect and dims the other three; a value
     * outside 0..3 leaves all four dimmed.
     */
    private void updateLights()
    {
        for(int i = 0; i < 4; i++)
        {
            if(currentEffect == i)
            {
                lightsImageViews[i].setImageResource(onLights[i]);
            }
            else
            {
                lightsImageViews[i].setImageResource(offLights[i]);
            }
        }
    }

    /**
     * Each branch rebuilds the whole filter group and reapplies zoom and exposure to the new
     * instances; a value outside 0..3 keeps the current filter.
     */
    private void updateEffect()
    {
        switch(currentEffect)
        {
            case 0:
                setStandardFilter();
                break;
            case 1:
                setRedFilter();
                break;
            case 2:
                setGreenFilter();
                break;
            case 3:
                setYellowFilter();
                break;
            default:
                break;
        }
    }

    /**
     * Chain order is transform, movie writer, exposure, and the colored variants insert a tint
     * right after the transform. New filter objects are made on each call and the fields are
     * reassigned inline, so updateZoom and exposureTo below reach the live instances.
     */
    private void setStandardFilter()
    {
        List<GPUImageFilter> filters = new LinkedList<>();

        filters.add(scaleFilter = new GPUImageTransformFilter());
        filters.add(mMovieWriter = new GPUImageMovieWriter());
        filters.add(exposureFilter = new GPUImageExposureFilter(0));

        mGPUImageView.setFilter(new GPUImageFilterGroup(filters));
        updateZoom();

        exposureTo(currentExp);
    }

    //create Red filter
    private void setRedFilter()
    {
        List<GPUImageFilter> filters = new LinkedList<>();
        filters.add(scaleFilter = new GPUImageTransformFilter());
        filters.add(new GPUImageMonochromeFilter(1, new float[]{1f, 0f, 0f, 1f}));
        filters.add(mMovieWriter = new GPUImageMovieWriter());
        filters.add(exposureFilter = new GPUImageExposureFilter(0));
        //
        mGPUImageView.setFilter(new GPUImageFilterGroup(filters));
        updateZoom();

        exposureTo(currentExp);
    }

    //create Green filter
    private void setGreenFilter()
    {
        List<GPUImageFilter> filters = new LinkedList<>();
        filters.add(scaleFilter = new GPUImageTransformFilter());
        filters.add(new GPUImageMonochromeFilter(1, new float[]{0f, 1f, 0f, 1f}));
        filters.add(mMovieWriter = new GPUImageMovieWriter());
        filters.add(exposureFilter = new GPUImageExposureFilter(0));
        //
        mGPUImageView.setFilter(new GPUImageFilterGroup(filters));
        updateZoom();

        exposureTo(currentExp);
    }

    //create Yellow filter
    private void setYellowFilter()
    {
        List<GPUImageFilter> filters = new LinkedList<>();
        filters.add(scaleFilter = new GPUImageTransformFilter());
        filters.add(new GPUImageMonochromeFilter(1, new float[]{1f, 0.8235294f, 0f, 1f}));
        filters.add(mMovieWriter = new GPUImageMovieWriter());
        filters.add(exposureFilter = new GPUImageExposureFilter(0));
        //
        mGPUImageView.setFilter(new GPUImageFilterGroup(filters));

        updateZoom();

        exposureTo(currentExp);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Flash goes off while the camera is still open, since turnOffFlash works through it.
        turnOffFlash();

        stopTimer();
        ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(this);

        //Stop video recording when needed

        this.stopRecording();

        // Recording is stopped and registered with the gallery before the camera is released.
        cameraLoader.releaseCamera();

        if(mGPUImageView != null)
        {
            mGPUImageView.onPause();
            // The view is removed here and a new one is built by initGpuImageView in onResume, so
            // every resume starts with a fresh preview view.
            layRoot.removeView(mGPUImageView);
        }

        myOrientationEventListener.disable();

        saveUserDefaults();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        imgFocus.setVisibility(View.GONE);

        // Without camera permission the activity hands over to PermissionsActivity and finishes;
        // the return skips all camera setup below.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED)
        {
            startActivity(new Intent(this, PermissionsActivity.class));
            this.finish();
            return;
        }

        // A failure while opening the camera is swallowed. The rest of onResume still runs.
        try
        {
            initGpuImageView();

            cameraLoader.openCamera();
        }
        catch(Exception e)
        {
        }

        // The effect is applied after the camera opens, so updateZoom can read its zoom ratios.
        // It is applied even when opening failed, so zoom and exposure always have their filters.
        updateEffect();
        exposureTo(currentExp);

        if(myOrientationEventListener.canDetectOrientation())
        {
            myOrientationEventListener.enable();
        }

        // The focus timer and accelerometer listener start together and are both stopped in
        // onPause.
        startTimer();
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);

        // Refreshes the gallery thumbnail without the flash animation.
        displayImage(false);

        FileManager.getInstance().initPhotosPaths();
    }

    /**
     * Adds the view at index 0 so it is drawn behind every other child of layRoot, and hands it to
     * CameraLoader before openCamera runs.
     */
    void initGpuImageView()
    {
        mGPUImageView = new GPUImageView(this);
        layRoot.addView(mGPUImageView, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        cameraLoader.setGpuImageView(mGPUImageView);

        mGPUImageView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, final MotionEvent motionEvent)
            {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                {
                    // Tap-to-focus works only in manual mode; in auto mode the accelerometer
                    // drives focusing.
                    if(!autoFocusEnabled)
                    {
                        float x = motionEvent.getRawX();
                        float y = motionEvent.getRawY();

                        // View-local coordinates build the focus area and raw coordinates place
                        // the indicator; the touch axes set the area size, e.g. a tap at (300,
                        // 500) with major 40 and minor 30 gives Rect(280, 485, 320, 515).
                        float px = motionEvent.getX();
                        float py = motionEvent.getY();
                        float major = motionEvent.getTouchMajor();
                        float minor = motionEvent.getTouchMinor();

                        Rect touchRect =
                                new Rect(
                                        (int) (px - major / 2),
                                        (int) (py - minor / 2),
                                        (int) (px + major / 2),
                                        (int) (py + minor / 2));


                        touchFocus(touchRect, new Point((int) x, (int) y));
                    }

                }

                // Returning false leaves the event unconsumed.
                return false;
            }
        });
    }

    /**
     * Shows the newest item FileManager reports, if any, in the gallery button; with requestAnim
     * it also fades viewAnim to full opacity over 200 ms and drops it straight back to
     * transparent, giving a shutter flash.
     */
    private void displayImage(boolean requestAnim)
    {
        String uri = FileManager.getInstance().getNewPhotoUri();

        if(uri != null)
        {
            ImageLoader.getInstance().displayImage(uri, imgGallery);
        }

        if(requestAnim)
        {
            viewAnim.animate()
                    .alpha(1)
                    .setDuration(200)
                    .setInterpolator(new AccelerateInterpolator())
                    .setListener(new Animator.AnimatorListener()
                    {
                        @Override
                        public void onAnimationStart(Animator animator)
                        {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator)
                        {
                            viewAnim.setAlpha(0f);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator)
                        {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator)
                        {

                        }
                    })
                    .start();
        }
    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();

        switch(id)
        {
            case R.id.btnCapture:
                // CameraLoader is put in photo mode before each capture, as it is put in video
                // mode before each record toggle.
                cameraLoader.changeToPhoto();
                capture();
                // The interstitial is shown half a second after capture is requested.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        adManager.displayInterstitial();
                    }
                },500);
                break;

            case R.id.btnFlash:

                if(!hasFlash)
                {
                    Toast.makeText(NVApplication.getContext(), "Sorry, your device doesn't support flash light!", Toast.LENGTH_SHORT).show();
                    return;
                }

                if(!isFlashOn)
                {
                    turnOnFlash();
                }
                else
                {
                    turnOffFlash();
                }
                break;

            case R.id.btnEffect:
                if(!isRecording)
                {
                    // Cycles 0, 1, 2, 3, 0. Refused while recording because each effect change
                    // builds a new movie writer, and stopRecording has to reach the writer that
                    // started.
                    currentEffect = (currentEffect + 1) % 4;
                    updateLights();
                    updateEffect();
                }
                break;
            case R.id.compassButton:
                compassEnabled = !compassEnabled;
                compassButton.setChecked(compassEnabled);
                updateCompassView();
                break;
            case R.id.focusButton:
                autoFocusEnabled = !autoFocusEnabled;
                focusButton.setSelected(autoFocusEnabled);
                break;
            case R.id.imgGallery:
                startActivity(new Intent(this, GalleryActivity.class));
                // GalleryActivity is started first and, when FileManager has files,
                // PhotoViewActivity at position 0 on top of it; the interstitial is shown in both
                // branches.
                if(FileManager.getInstance().getFilesCount() > 0)
                {
                    Intent intent = new Intent(this, PhotoViewActivity.class);
                    intent.putExtra("pos", 0);
                    startActivity(intent);
                    adManager.displayInterstitial();
                }else {
                    adManager.displayInterstitial();
                }
                break;
            case R.id.btnRecord:
                cameraLoader.changeToVideo();
                toggleRecording();
                break;
            case R.id.btnSwitchCamera:
                if( getCamera() == null)
                    break;

                // Flash is turned off through the old camera before the switch so isFlashOn
                // matches the new one.
                if(isFlashOn)
                    turnOffFlash();

                cameraLoader.switchCamera();
                // Hardware zoom is set again on the newly opened camera; exposureTo only refreshes
                // the filter and labels.
                updateZoom();
                exposureTo(currentExp);
                break;
            default:
                break;
        }
    }

    /**
     * turn ON flash
     */
    private void turnOnFlash()
    {
        // isFlashOn and the button change only after setParameters succeeds; a failure leaves both
        // as they were. turnOffFlash follows the same pattern and is also called from onPause and
        // before a camera switch.
        if(!isFlashOn)
        {
            try
            {
                Camera.Parameters parameters = getCamera().getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                getCamera().setParameters(parameters);
                //

                isFlashOn = true;
                // changing button/switch image
                toggleButtonImage();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * turn OFF flash
     */
    private void turnOffFlash()
    {
        if(isFlashOn)
        {
            try
            {
                Camera.Parameters parameters = getCamera().getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                getCamera().setParameters(parameters);
                //

                isFlashOn = false;
                // changing button/switch image
                toggleButtonImage();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Toggle flash button images
     */
    private void toggleButtonImage()
    {
        btnFlash.setSelected(isFlashOn);
    }

    /**
     * Any earlier task is cancelled so only one tick runs per second. The task body runs on the
     * timer thread, where it only increments duration; the label and blinking indicator are
     * changed on the UI thread.
     */
    void startVideoTimer()
    {
        if(tTask != null)
        {
            tTask.cancel();
        }

        tTask = new TimerTask()
        {
            public void run()
            {
                duration++;
                MainActivity.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Splits seconds into h:m:s; e.g. 3725 s gives hour 1, min (3725 - 3600) /
                        // 60 = 2 and sec 125 - 120 = 5.
                        long hour, min, sec;
                        hour = duration / 3600;
                        min = (duration - (hour * 3600)) / 60;
                        sec = (duration - (hour * 3600)) - (min * 60);
                        //
                        String minst, secst;
                        if(min < 10)
                            minst = String.format(Locale.US, "0%d", min);
                        else minst = String.valueOf(min);
                        //
                        if(sec < 10)
                            secst = String.format(Locale.US, "0%d", sec);
                        else secst = String.valueOf(sec);


                        // Every "1" in the text gets a space before it, so 3725 s shows as "0
                        // 1:02:05".
                        if(hour == 0)
                        {
                            txtDuration.setText(("00" + ":" + minst + ":" + secst).replace("1", " 1"));
                        }
                        else
                        {
                            txtDuration.setText(("0" + (hour) + ":" + minst + ":" + secst).replace("1", " 1"));
                        }
                        //
                        if(imgAnim.getVisibility() != View.VISIBLE)
                        {
                            // Flipping visibility each tick makes the indicator blink, one second
                            // shown and one second hidden.
                            imgAnim.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            imgAnim.setVisibility(View.GONE);
                        }
                    }
                });
            }
        };
        // First tick after one second, then every second.
        timerVideo.schedule(tTask, 1000, 1000);
    }

    //ends video timer
    void stopVideoTimer()
    {
        // Does nothing when no task is running; otherwise resets the counter and label and leaves
        // the indicator visible.
        if(tTask != null)
        {
            duration = 0;
            txtDuration.setText("00:00:00");
            imgAnim.setVisibility(View.VISIBLE);
            tTask.cancel();
            tTask = null;
        }
    }

    /**
     * Returns after requesting storage permission when it is missing; onRequestPermissionsResult
     * retries the capture. While recording the frame is saved at once without focusing.
     */
    private void capture()
    {
        if(!checkPermissionsForCapture())
        {
            return;
        }

        if(getCamera() == null)
        {
            return;
        }

        if(isRecording)
        {
            takePicture();
            return;
        }

        try
        {
            // In continuous-picture mode the camera focuses by itself, so the shot is immediate;
            // otherwise one autofocus pass runs first and the picture is taken whatever its
            // result. Any error here still takes the picture.
            String focusMode = getCamera().getParameters().getFocusMode();

            if(focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
            {
                takePicture();
            }
            else
            {
                getCamera().autoFocus(new Camera.AutoFocusCallback()
                {
                    @Override
                    public void onAutoFocus(boolean b, Camera camera)
                    {
                        takePicture();
                    }
                });
            }
        }
        catch(Exception e)
        {
            takePicture();
        }
    }

    //starts video recording
    private void startRecording()
    {
        // Skipped while already recording, or when storage or audio permission is missing, which
        // is then requested.
        if(!checkPermissionsForRecord() || isRecording)
        {
            return;
        }

        if(getCamera() == null)
        {
            return;
        }

        recordFile = getOutputMediaFile(MEDIA_TYPE_VIDEO);

        if(recordFile == null)
        {
            Toast.makeText(this, "Unable to start recording. Could not create a file.", Toast.LENGTH_LONG).show();
            return;
        }

        // isRecording is set before the writer starts; gallery and camera switching stay disabled
        // until stopRecording enables them again.
        isRecording = true;
        // The output size is the screen size measured by initScreenSize.
        mMovieWriter.startRecording(recordFile.getAbsolutePath(), screenWidth, screenHeight);
        imgGallery.setEnabled(false);
        btnSwitchCamera.setEnabled(false);

        startVideoTimer();
    }

    private void stopRecording()
    {
        // Returns at once when not recording, which lets onPause call it unconditionally.
        if(!isRecording)
        {
            return;
        }

        isRecording = false;
        mMovieWriter.stopRecording();
        FileManager.getInstance().addVideo(recordFile);

        // The thumbnail is refreshed now with the flash and once more a second later.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                displayImage(false);
            }
        }, 1000);

        displayImage(true);
        stopVideoTimer();
        imgGallery.setEnabled(true);
        btnSwitchCamera.setEnabled(true);

        //Add recorded video to gallery
        ContentValues contentValues = new ContentValues();
        contentValues.put("description", getString(R.string.app_name));
        contentValues.put("datetaken", System.currentTimeMillis());
        // bucket_id is the hash of the lower-cased full path and bucket_display_name the
        // lower-cased file name.
        contentValues.put("bucket_id", recordFile.toString().toLowerCase(Locale.US).hashCode());
        contentValues.put("bucket_display_name", recordFile.getName().toLowerCase(Locale.US));
        contentValues.put("_data", recordFile.getAbsolutePath());

        addToGallery(recordFile, contentValues);
    }

    //Start/Stop video recording
    private void toggleRecording()
    {
        if(isRecording)
        {
            stopRecording();
        }
        else
        {
            startRecording();
        }
    }

    //Save the current frame as a picture
    private void takePicture()
    {
        // The file name is the current time to the second, and the frame is saved at the view's
        // current size into a Pictures folder named after the app.
        String dateTaken = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());

        mGPUImageView.saveToPictures(getString(R.string.app_name), dateTaken + ".jpg",
                mGPUImageView.getWidth(), mGPUImageView.getHeight(), new GPUImageView.OnPictureSavedListener()
                {
                    @Override
                    public void onPictureSaved(Uri uri)
                    {
                        // The content Uri from the library is turned into a file path through its
                        // MediaStore DATA column.
                        String path = getRealPathFromURI(MainActivity.this.getApplicationContext(), uri);
                        FileManager.getInstance().addPhoto(path);
                        displayImage(true);
                        try
                        {
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("description", getString(R.string.app_name));
                            contentValues.put("datetaken", System.currentTimeMillis());
                            contentValues.put("bucket_id", path.toLowerCase(Locale.US).hashCode());
                            contentValues.put("bucket_display_name", (new File(path)).getName().toLowerCase(Locale.US));
                            contentValues.put("_data", (new File(path)).getAbsolutePath());

                            // The values name the saved file, not the MediaStore row that uri
                            // points to. The insert falls back to a media scan only if it throws.
                            addToGallery(new File(path), contentValues);
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Queries only the DATA column and returns its value from the first row; the finally block
     * closes the cursor on every path, including a thrown exception.
     */
    public String getRealPathFromURI(Context context, Uri contentUri)
    {
        Cursor cursor = null;
        try
        {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        }
        finally
        {
            if(cursor != null)
            {
                cursor.close();
            }
        }
    }

    /**
     * A MediaStore insert is tried first, into the video table for an .mp4 and the images table
     * otherwise. Only if it throws is the file handed to the media scanner instead.
     */
    private void addToGallery(File file, ContentValues contentValues)
    {
        try
        {
            getContentResolver().insert(file.getName().endsWith(".mp4") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        }
        catch(Exception ex)
        {
            try
            {
                MediaScannerConnection.OnScanCompletedListener onScanCompletedListener = new MediaScannerConnection.OnScanCompletedListener()
                {
                    public void onScanCompleted(String path, Uri uri)
                    {
                    }
                };

                // The completion callback does nothing; the scan is started and left to finish on
                // its own.
                MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()}, null, onScanCompletedListener);
            }
            catch(Exception ex2)
            {
                ex2.printStackTrace();
            }
        }
    }

    //Create a File for saving an image or a video
    private File getOutputMediaFile(int type)
    {
        // Files go in a folder named after the app under the public Pictures directory, created on
        // demand; null means the folder could not be made or the type matches neither constant.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getString(R.string.app_name));

        // Create the storage directory if it does not exist
        if(!mediaStorageDir.exists() && !mediaStorageDir.mkdirs())
        {
            Log.d("MyCameraApp", "failed to create directory");
            return null;
        }

        // Names have one-second resolution, so two calls within the same second return the same
        // path.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File mediaFile;
        if(type == MEDIA_TYPE_IMAGE)
        {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + timeStamp + ".jpg");
        }
        else if(type == MEDIA_TYPE_VIDEO)
        {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + timeStamp + ".mp4");
        }
        else
        {
            return null;
        }

        return mediaFile;
    }

    /**
     * Clamps to -2..5, sets the filter, then maps the value to a 0..100 percent label: l =
     * (int)((exp + 2) * 10) spans 0..70 and p = l * 100 / 70. Example: exp 0 gives l 20 and p
     * 28.571, shown as "28.57 1 % AMP" because every "1" gets a leading space.
     */
    public void exposureTo(float exp)
    {
        currentExp = exp;
        if(currentExp > TOTAL_EXP)
        {
            currentExp = TOTAL_EXP;
        }
        else if(currentExp < -2)
        {
            currentExp = -2;
        }

        exposureFilter.setExposure(currentExp);

        int l = (int) ((currentExp + 2) * 10);
        float p = l * 100 / 70.0f;

        // p is exactly 100 only when l reaches 70 at the upper clamp; values under 10 percent get
        // two extra leading spaces so the label width stays similar.
        if(p == 100)
        {
            txtExpPercent.setText(" 100 % AMP");
            txtAmp.setText("000 % 000");
        }
        else
        {
            txtAmp.setText("00.000 % 000");
            if(p < 10)
            {
                txtExpPercent.setText(String.format(Locale.US, "  %.3f %% AMP", p).replace("1", " 1"));
            }
            else
            {
                txtExpPercent.setText(String.format(Locale.US, "%.3f %% AMP", p).replace("1", " 1"));
            }
        }
    }

    /**
     * Clamps to 1..45 and first sets currentScale to the whole zoom; updateZoom lowers it when
     * hardware zoom covers part of it and leaves it when zoom is unsupported or the camera cannot
     * be read.
     */
    public void zoomTo(float zoom)
    {
        currentZoom = zoom;
        if(currentZoom > TOTAL_ZOOM)
        {
            currentZoom = TOTAL_ZOOM;
        }
        else if(currentZoom < 1)
        {
            currentZoom = 1;
        }

        currentScale = currentZoom;

        updateZoom();
    }

    /**
     * Picks a hardware zoom index from the camera's ratios, given in hundredths so 150 means 1.5x,
     * and sends it only when it differs. Example with ratios [100, 150, 200, 400]: zoom 1.7 gives
     * index 1 and GPU scale 1.0; zoom 10 matches no range, takes the last index 3 and scale 10 /
     * 4.0 = 2.5.
     */
    private void updateZoom()
    {
        try
        {
            Camera.Parameters parms = cameraLoader.getCamera().getParameters();
            if (parms.isZoomSupported())
            {
                List<Integer> zoomRatios =  parms.getZoomRatios();
                // A missing or empty list is treated as one 1x ratio, so index 0 is also the last
                // and all zoom comes from scaling.
                if (zoomRatios == null || zoomRatios.size() == 0)
                {
                    zoomRatios = new ArrayList<>();
                    zoomRatios.add(100);

                }

                int zoomIndex = getCurrentZoomIndex(zoomRatios);
                if(parms.getZoom() != zoomIndex)
                {
                    parms.setZoom(zoomIndex);
                    cameraLoader.getCamera().setParameters(parms);
                }

                // beyond the camera's largest ratio the rest is done by scaling the image
                if (zoomIndex < (zoomRatios.size()-1))
                {
                    currentScale = 1.0f;
                }
                else
                {
                    currentScale = currentZoom / (zoomRatios.get(zoomIndex) / 100.0f);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // Runs even when the camera part failed, so the preview is scaled by currentScale in every
        // case.
        float[] mat = new float[16];
        Matrix.setIdentityM(mat, 0);
        Matrix.scaleM(mat, 0, currentScale, currentScale, currentScale);
        scaleFilter.setTransform3D(mat);

        //
        if(currentZoom < 9.999f)
        {
            // The hint is a fixed pattern, one digit wider from 10x up; only txtZoom shows the
            // value, with a space before every "1", e.g. 1.5 becomes " 1.5 X ZOOM".
            txtZoomHint.setText(String.format(Locale.US, "0.0 X 0000", currentZoom));
            txtZoom.setText(String.format(Locale.US, "%.1f X ZOOM", currentZoom).replace("1", " 1"));
        }
        else
        {
            txtZoomHint.setText(String.format(Locale.US, "00.0 X 0000", currentZoom));
            txtZoom.setText(String.format(Locale.US, "%.1f X ZOOM", currentZoom).replace("1", " 1"));
        }
    }

    /**
     * Returns the first i whose range from ratio i to ratio i+1 holds currentZoom, so a value on a
     * boundary takes the lower index (2.0 with [100, 150, 200, 400] gives 1); a zoom matching no
     * range falls through to the last index.
     */
    private int getCurrentZoomIndex( List<Integer> zoomRatios)
    {
        int zoomIndex = zoomRatios.size() - 1;
        for (int i=0; i< zoomRatios.size() -1; i++)
        {
            double from = zoomRatios.get(i) / 100.0;
            double to =  zoomRatios.get(i+1) / 100.0;
            if (from <= currentZoom && currentZoom <= to)
            {
                zoomIndex = i;
                break;
            }
        }
        return zoomIndex;
    }

    private Camera getCamera()
    {
        return cameraLoader.getCamera();
    }

    /////////////SENSORS///////////////

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {

    }

    /**
     * Previous accelerometer reading, compared with each new one in onSensorChanged.
     */
    private float mLastX = 0;
    private float mLastY = 0;
    private float mLastZ = 0;

    /**
     * Written by the orientation listener.
     */
    private int screenDegree = 0;

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {

    }

    /**
     * False until the first accelerometer event seeds the last values, so that first event yields
     * zero deltas.
     */
    private boolean mInitialized = false;

    /**
     * A change over 0.5 on any axis since the previous event marks focus as needed when autofocus
     * is on; every such event pushes lastNeedFocus forward, so focusing waits until the device has
     * been steady for a second.
     */
    @Override
    public void onSensorChanged(SensorEvent event)
    {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        if(!mInitialized)
        {
            mLastX = x;
            mLastY = y;
            mLastZ = z;
            mInitialized = true;
        }

        float deltaX = Math.abs(mLastX - x);
        float deltaY = Math.abs(mLastY - y);
        float deltaZ = Math.abs(mLastZ - z);

        if(autoFocusEnabled && (deltaX > 0.5 || deltaY > 0.5 || deltaZ > 0.5))
        {
            needFocus();
        }

        mLastX = x;
        mLastY = y;
        mLastZ = z;
    }

    /**
     * Focus-check timer, alive between onResume and onPause; null while stopped.
     */
    private Timer timer;

    //Periodically check whether it is time to focus
    private void startTimer()
    {
        // The null check keeps repeated starts from stacking timers; stopTimer sets it back to
        // null so the next resume creates a new one.
        if(timer == null)
        {
            timer = new Timer();
            timer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            long now = new Date().getTime();
                            // Checked every 500 ms from the start; focus fires once more than a
                            // second has passed since the last movement, so it lands 1 to 1.5 s
                            // after the device settles.
                            if(needFocus && now - lastNeedFocus > 1000)
                            {
                                autoFocus();
                            }
                        }
                    });
                }
            }, 0, 500);
        }
    }

    private void stopTimer()
    {
        if(timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }

    ///////////FOCUS///////////////

    private void needFocus()
    {
        // Also called at the end of touchFocus, which makes the timer run the autofocus pass that
        // uses the new focus area.
        needFocus = true;
        lastNeedFocus = new Date().getTime();
    }

    /**
     * Starts autofocus only in auto or macro mode and clears the flag only then; in other modes
     * needFocus stays set and the timer calls again each tick. The callback swaps the indicator
     * image by result and hides it a second later.
     */
    private void autoFocus()
    {
        if(getCamera() == null)
        {
            return;
        }

        try
        {
            String focusMode = getCamera().getParameters().getFocusMode();

            if(focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO) || focusMode.equals(Camera.Parameters.FOCUS_MODE_MACRO))
            {
                getCamera().autoFocus(new Camera.AutoFocusCallback()
                {
                    @Override
                    public void onAutoFocus(boolean b, Camera camera)
                    {
                        imgFocus.setImageResource(b ? R.drawable.green_light_on : R.drawable.ic_af_off);
                        focusHandler.postDelayed(focusRunnable, 1000);
                    }
                });

                needFocus = false;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private void touchFocus(Rect touchRect, Point screenPoint)
    {
        if(getCamera() == null)
            return;

        try
        {
            // A pending hide is cancelled so the indicator stays up for this tap.
            focusHandler.removeCallbacks(focusRunnable);
            imgFocus.setImageResource(R.drawable.focus);

            Camera.Parameters parameters = getCamera().getParameters();

            // Cameras that report no focus areas skip the area and the indicator, but needFocus
            // below still runs.
            if(parameters.getMaxNumFocusAreas() != 0)
            {
                // map view coordinates to the camera's -1000..1000 focus area space
                Rect targetFocusRect = new Rect();
                // Integer math, e.g. with a 1080 px wide view a left edge of 520 gives 520 * 2000
                // / 1080 - 1000 = 962 - 1000 = -38.
                targetFocusRect.set(touchRect.left * 2000 / (mGPUImageView.getWidth()) - 1000,
                        touchRect.top * 2000 / (mGPUImageView.getHeight()) - 1000,
                        touchRect.right * 2000 / (mGPUImageView.getWidth()) - 1000,
                        touchRect.bottom * 2000 / (mGPUImageView.getHeight()) - 1000);
                // A touch near an edge reaches past the view, so the area is cut back to the
                // camera's space.
                targetFocusRect.intersect(-1000, -1000, 1000, 1000);

                List<Camera.Area> focusList = new ArrayList<>();
                // Weight 1000 is the top of the allowed 1..1000 range; with a single area it does
                // not affect the result.
                Camera.Area focusArea = new Camera.Area(targetFocusRect, 1000);
                focusList.add(focusArea);
                // Focus mode becomes AUTO so the autoFocus pass queued by needFocus, which runs
                // only in auto or macro mode, uses this area.
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                parameters.setFocusAreas(focusList);

                getCamera().setParameters(parameters);

                //setup "focus" image on UI
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Margins center the indicator on the raw touch point using the indicator's
                // current size.
                layoutParams.setMargins(screenPoint.x - imgFocus.getWidth() / 2, screenPoint.y - imgFocus.getHeight() / 2, 0, 0);

                imgFocus.setVisibility(View.VISIBLE);
                imgFocus.setLayoutParams(layoutParams);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // On failure the indicator shows the failed image and is hidden a second later.
            imgFocus.setImageResource(R.drawable.focus_failed);
            focusHandler.postDelayed(focusRunnable, 1000);
        }
        //
        needFocus();
    }



    //Detect screen size
    public void initScreenSize()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    /**
     * Returns false after requesting storage permission; request code 100 routes the result back
     * to capture.
     */
    private boolean checkPermissionsForCapture()
    {
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            return true;
        else
            ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);

        return false;
    }

    /**
     * Needs both storage and audio; request code 200 routes the result back to toggleRecording.
     */
    private boolean checkPermissionsForRecord()
    {
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
            return true;
        else
            ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, 200);

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty grantResults array leaves this true.
        boolean allAllowed = true;

        for (int p : grantResults) {
            if (p != PackageManager.PERMISSION_GRANTED) {
                allAllowed = false;
                break;
            }
        }

        switch (requestCode) {

            case 100: // CAPTURE Flow
                if (allAllowed) {
                    // On grant the action is retried after a second, and only if the preview view
                    // exists.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(mGPUImageView != null)
                                capture();
                        }
                    }, 1000);
                } else {
                    // On denial the info panel explains the need; btnTurnOn_Click leads to
                    // settings and back dismisses the panel.
                    txtInfo.setText(getString(R.string.capture_permission));
                    layInfo.setVisibility(View.VISIBLE);
                }
                break;

            case 200: // RECORD Flow

                if (allAllowed) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(mGPUImageView != null)
                                toggleRecording();
                        }
                    }, 1000);
                } else {
                    txtInfo.setText(getString(R.string.record_permission));
                    layInfo.setVisibility(View.VISIBLE);
                }
                break;

        }
    }

    /**
     * Hides the info panel and opens this app's details page in system settings, where permissions
     * can be granted.
     */
    public void btnTurnOn_Click(View view) {
        layInfo.setVisibility(View.GONE);

        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(i);
    }


    @Override
    public void onBackPressed() {
        // Back first closes the permission panel when it is showing, and leaves the activity only
        // otherwise.
        if (layInfo.getVisibility() == View.VISIBLE) {
            layInfo.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    //===ads
    ads adManager;

    //===ads

}
