/*
 * Shows the files listed by FileManager as a grid of square cells, with ImageLoader thumbnails
 * and, for any entry not ending in "jpg" or "png", a video icon and a duration read through one
 * shared MediaMetadataRetriever. onCreate picks the column count from the display rotation before
 * it builds the layout manager, the spacing decoration and the adapter, and the holders size their
 * cells from screenWidth and spanCount. A tap passes the position to PhotoViewActivity. When the
 * viewer returns, onActivityReenter scrolls to the position it reports, and the exit
 * shared-element callback maps that cell to "photo". The first visible position is kept across
 * recreation in the saved-state bundle.
 */
package com.bridemex.zoomcamera;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.app.SharedElementCallback;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.bridemex.zoomcamera.utils.FileManager;
import com.bridemex.zoomcamera.utils.GridSpacingItemDecoration;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Grid of the captured files listed by FileManager. Tapping a cell opens PhotoViewActivity
 * at that position, and the grid scrolls back to wherever the viewer ended.
 */
public class GalleryActivity extends AppCompatActivity {

    /**
     * Bundle key under which onSaveInstanceState stores the first fully visible position and
     * onCreate reads it back.
     */
    private static String LASTPOS = "lastPos";

    /**
     * Reads the count and the URIs from the FileManager singleton on every call, so it matches
     * that list only after notifyDataSetChanged follows a change there, as onResume does.
     */
    public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public GalleryAdapter() {
        }

        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RegularViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery, parent, false));
        }

        /**
         * The URI suffix alone decides the cell type: only names ending in "jpg" or "png" are
         * photos, and everything else gets the video icon and duration label.
         */
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            RegularViewHolder regularViewHolder = (RegularViewHolder) holder;
            String url = FileManager.getInstance().getUriForPosition(position);
            ImageLoader.getInstance().displayImage(url, regularViewHolder.img);
            if (url.endsWith("jpg") || url.endsWith("png")) {
                regularViewHolder.iconVideo.setVisibility(View.GONE);
                regularViewHolder.txtLength.setVisibility(View.GONE);
            } else {
                regularViewHolder.iconVideo.setVisibility(View.VISIBLE);
                regularViewHolder.txtLength.setVisibility(View.VISIBLE);

                // Show the video duration as mm:ss, prefixed with the hours when present
                try {
                    // Set first so that a recycled holder never keeps an older duration, and a
                    // missing or non-numeric duration, which makes parseLong throw, leaves the
                    // label at 00:00.
                    regularViewHolder.txtLength.setText("00:00");
                    retriever.setDataSource(NVApplication.getContext(), Uri.parse(url));
                    String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // The duration arrives in milliseconds and is split into whole hours, minutes
                    // and seconds; for example 3725000 gives 3725 s, then 1 hour with 125 s left,
                    // then 2 minutes and 5 seconds.
                    long timeInSeconds = Long.parseLong(time) / 1000;
                    long hours = timeInSeconds / 3600;
                    timeInSeconds = timeInSeconds - (hours * 3600);
                    long minutes = timeInSeconds / 60;
                    timeInSeconds = timeInSeconds - (minutes * 60);
                    long seconds = timeInSeconds;
                    // Single digits are padded to two, so 2 minutes and 5 seconds give "02" and
                    // "05", while values from 10 up are printed as they are.
                    String min = (minutes < 10) ? String.format(Locale.US, "0%d", minutes) : minutes + "";
                    String sec = (seconds < 10) ? String.format(Locale.US, "0%d", seconds) : seconds + "";
                    // Under an hour only mm:ss shows, so 65 s gives "01:05". Otherwise a literal
                    // "0" is put before the hours, so the 3725 s example reads "01:02:05".
                    if (hours == 0)
                        regularViewHolder.txtLength.setText(min + ":" + sec);
                    else
                        regularViewHolder.txtLength.setText("0" + hours + ":" + min + ":" + sec);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The tag is set again on every bind because holders are recycled, and the click
            // listener reads the position from it rather than from the bind call.
            regularViewHolder.img.setTag(position);
            regularViewHolder.img.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int pos = (Integer) v.getTag();
                    Intent intent = new Intent(GalleryActivity.this, PhotoViewActivity.class);
                    intent.putExtra("pos", pos);
                    // On M and later the viewer starts for a result with a scene transition that
                    // shares the tapped view under the name "photo", which the return mapping in
                    // onCreate relies on. Older versions start it plainly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        startActivityForResult(intent, 100, ActivityOptionsCompat.makeSceneTransitionAnimation(GalleryActivity.this, v, "photo").toBundle());
                    } else {
                        startActivity(intent);
                    }
                }
            });
        }

        public int getItemCount() {
            return FileManager.getInstance().getFilesCount();
        }

        /**
         * Cells are square: the width is screenWidth / spanCount and the height copies it. For
         * example, 1080 px with 3 columns gives 360 × 360 px. Both fields must be set before the
         * first holder is created.
         */
        private class RegularViewHolder extends RecyclerView.ViewHolder {
            ImageView img;
            ImageView iconVideo;
            TextView txtLength;

            RegularViewHolder(View itemView) {
                super(itemView);
                img = itemView.findViewById(R.id.img);
                iconVideo = itemView.findViewById(R.id.iconVideo);
                txtLength = itemView.findViewById(R.id.txtLength);
                img.getLayoutParams().width = screenWidth / spanCount;
                img.getLayoutParams().height = img.getLayoutParams().width;
            }
        }
    }

    private GalleryAdapter adapter;
    ads adManager;

    private GridLayoutManager manager;
    /**
     * -1 means no position is known yet, which makes onResume jump near the end of the list.
     */
    private int lastFirstVisiblePosition = -1;
    /**
     * Position reported back by the viewer. The exit shared-element callback uses it once and then
     * resets it to -1.
     */
    private int newSharedPos = -1;
    /**
     * One retriever serves every bind and is released in onDestroy.
     */
    private MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    private int screenWidth;
    private int spanCount = 3;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_gallery);

        adManager = new ads(this);
        adManager.forOnCreate();

        initScreenWidth();

        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                adManager.displayInterstitial();
                finish();
            }
        });
        if (savedInstanceState != null) {
            lastFirstVisiblePosition = savedInstanceState.getInt(LASTPOS, -1);
        }
        // The 90° and 270° landscape rotations get 5 columns.
        // spanCount must be final before the layout manager, the decoration and the holders use
        // it.
        spanCount = 3;
        switch (((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                spanCount = 5;
                break;
        }
        RecyclerView recView = findViewById(R.id.recView);
        recView.setHasFixedSize(true);
        manager = new GridLayoutManager(this, spanCount);
        recView.setLayoutManager(manager);
        adapter = new GalleryAdapter();
        recView.setAdapter(adapter);
        recView.addItemDecoration(new GridSpacingItemDecoration(spanCount, 10, false));
        // Restores the position saved before recreation, and onResume handles the -1 case.
        manager.scrollToPosition(lastFirstVisiblePosition);
        // On the way back from the viewer, the "photo" element is remapped to the cell now at
        // newSharedPos, so the transition ends on the item the viewer showed last rather than the
        // one first tapped.
        setExitSharedElementCallback(new SharedElementCallback() {
            public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                if (newSharedPos > -1) {
                    sharedElements.put("photo", manager.findViewByPosition(newSharedPos));
                    newSharedPos = -1;
                }
            }
        });

        // The banner loads only when this stored flag is true, and it counts as true when it was
        // never stored.
        boolean admob = getApplication().getSharedPreferences("HayYaNahe", Context.MODE_PRIVATE).getBoolean("value", true);

        if (admob) {
            AdView mAdView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            mAdView.loadAd(adRequest);
        }

    }

    protected void onResume() {
        super.onResume();
        // Clearing the flag before the rebind keeps later resumes from rebinding again until
        // another deletion sets it.
        if (FileManager.getInstance().fileDeleted) {
            FileManager.getInstance().fileDeleted = false;
            adapter.notifyDataSetChanged();
        }
        // With nothing saved, the grid scrolls to count - 3 so the newest files are in view; for
        // example, 20 files scroll to index 17.
        if (lastFirstVisiblePosition == -1) {
            lastFirstVisiblePosition = FileManager.getInstance().getFilesCount() - 3;
            manager.scrollToPosition(lastFirstVisiblePosition);
        }
    }

    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
        // If the viewer sent no "newPosition", the last known first visible position is used
        // instead.
        newSharedPos = data.getIntExtra("newPosition", lastFirstVisiblePosition);
        manager.scrollToPosition(newSharedPos);
    }

    protected void onDestroy() {
        super.onDestroy();
        // A failure on release is only logged, so destruction goes on.
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Full display width in pixels, which the holders divide by spanCount. onCreate calls it
     * before the adapter exists.
     */
    public void initScreenWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The first completely visible item is recorded so that a recreated grid, which may have a
        // different column count after rotation, opens at the same item.
        lastFirstVisiblePosition = manager.findFirstCompletelyVisibleItemPosition();
        outState.putInt(LASTPOS, lastFirstVisiblePosition);
    }

    /**
     * Empty override, so the system back press doesn't finish the activity, and btnClose is the
     * way out.
     */
    public void onBackPressed() {
    }
}
