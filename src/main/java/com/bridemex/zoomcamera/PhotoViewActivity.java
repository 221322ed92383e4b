/*
 * Pages full screen through the files listed by FileManager. Photos go in a zoomable PhotoView,
 * and videos show a thumbnail with a play button that opens an external player through
 * FileProvider. A tap on a page toggles the top and bottom bars, and share and delete act on the
 * current page. Deletion takes two steps: the confirm dialog moves the pager to a neighbour and
 * records deletePos and needReload, and the scroll-state listener deletes once the scroll settles.
 * The back button returns the current position as "newPosition" for the gallery.
 */
package com.bridemex.zoomcamera;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.chrisbanes.photoview.PhotoView;
import com.bridemex.zoomcamera.utils.FileManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.Locale;

public class PhotoViewActivity extends AppCompatActivity {
    private View bottomBar;
    private View layBar;
    private SamplePagerAdapter adapter;
    ads adManager;
    private ViewPager pager;
    /**
     * deletePos and needReload carry a pending deletion from the dialog to the scroll-state
     * listener, which clears needReload before it acts.
     */
    private int deletePos = 0;
    private boolean needReload = false;

    private TextView txtTitle;

    class SamplePagerAdapter extends PagerAdapter {
        private SamplePagerAdapter() {
        }

        /**
         * The count is read from FileManager on each call, so it drops as soon as deleteFile
         * removes an entry.
         */
        public int getCount() {
            return FileManager.getInstance().getFilesCount();
        }

        /**
         * Photo or video is chosen by the same "jpg"/"png" suffix test the gallery uses, and each
         * page view is added to the container and returned as its own key.
         */
        public View instantiateItem(ViewGroup container, int position) {
            String url = FileManager.getInstance().getUriForPosition(position);
            if (url.endsWith("jpg") || url.endsWith("png")) {
                PhotoView photoView = new PhotoView(container.getContext());
                ImageLoader.getInstance().displayImage(url, photoView);
                photoView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        toggleViewVisible();
                    }
                });
                container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return photoView;
            }
            // Video page: a thumbnail fills the frame with a centred play icon. A tap on the icon
            // plays the video, and a tap anywhere else toggles the bars.
            FrameLayout frameLayout = new FrameLayout(container.getContext());
            ImageView imageView = new ImageView(container.getContext());
            ImageView imgPlay = new ImageView(container.getContext());
            imgPlay.setImageResource(R.drawable.ic_play);
            frameLayout.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ImageLoader.getInstance().displayImage(url, imageView);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            imgPlay.setLayoutParams(params);
            frameLayout.addView(imgPlay);
            // The file path is fixed in the tag when the page is built, and the click handler
            // turns it into a content URI under the app's provider authority. Any failure is only
            // logged.
            imgPlay.setTag(FileManager.getInstance().getPath(position));
            imgPlay.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        Uri uri = FileProvider.getUriForFile(PhotoViewActivity.this, "com.bridemex.zoomcamera.provider", new File((String) v.getTag()));
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.setDataAndType(uri, "video/*");
                        // Without the grant the receiving player cannot read the content URI from
                        // the FileProvider.
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            frameLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    toggleViewVisible();
                }
            });
            container.addView(frameLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return frameLayout;
        }

        public int getItemPosition(Object object) {
            // Every page is rebuilt on notifyDataSetChanged, which is needed because a deletion
            // shifts all later positions.
            return POSITION_NONE;
        }

        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Pages are returned as their own keys, so the match is by identity.
         */
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_photo_view);

        adManager = new ads(this);
        adManager.forOnCreate();

        this.txtTitle = findViewById(R.id.txtTitle);
        this.layBar = findViewById(R.id.layBar);
        this.bottomBar = findViewById(R.id.bottomBar);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                // The gallery's onActivityReenter reads "newPosition" to scroll and map the shared
                // element.
                intent.putExtra("newPosition", pager.getCurrentItem());
                setResult(RESULT_OK, intent);

                adManager.displayInterstitial();
                finish();
            }
        });
        this.pager = findViewById(R.id.viewPager);
        this.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // The "n/total" title follows each page the user settles on.
            public void onPageSelected(int position) {
                updateTitleText(position);
            }

            public void onPageScrollStateChanged(int state) {
                // Deleting only after the scroll to the neighbour settles avoids removing the page
                // still on screen. Afterwards the item that followed the deleted one sits at
                // deletePos, so the pager jumps there without animation.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    if (needReload) {
                        needReload = false;
                        deleteFile(deletePos);
                        pager.setCurrentItem(deletePos, false);
                        updateTitleText(pager.getCurrentItem());
                    }
                }
            }
        });
        this.adapter = new SamplePagerAdapter();
        this.pager.setAdapter(this.adapter);
        // The viewer opens at index 0 when the intent carries no extras.
        int pos = 0;
        if (getIntent() != null && getIntent().getExtras() != null) {
            pos = getIntent().getIntExtra("pos", 0);
        }
        // The title is filled in directly, so it is correct before any page-selection callback
        // arrives.
        updateTitleText(pos);
        this.pager.setCurrentItem(pos);
        findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                share();
            }
        });
        findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                delete();
            }
        });
    }

    /**
     * Positions show 1-based against the current count; for example, index 4 of 12 files reads
     * "5/12".
     */
    private void updateTitleText(int position) {
        this.txtTitle.setText(String.format(Locale.US, "%d/%d", position + 1, FileManager.getInstance().getFilesCount()));
    }

    protected void onResume() {
        super.onResume();
        showBars();
    }

    private void share() {
        hideBars();
        String path = FileManager.getInstance().getPath(this.pager.getCurrentItem());
        Uri uri = FileProvider.getUriForFile(this, "com.bridemex.zoomcamera.provider", new File(path));
        if (path.endsWith("jpg") || path.endsWith("png")) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(shareIntent, "Share Image"));
            return;
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("video/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(shareIntent, "Share Video"));
    }

    private void delete() {
        final String fileType;
        // The word "photo" or "video" in the dialog comes from the same suffix test.
        String path = FileManager.getInstance().getPath(this.pager.getCurrentItem());
        if (path.endsWith("jpg") || path.endsWith("png")) {
            fileType = "photo";
        } else {
            fileType = "video";
        }
        new AlertDialog.Builder(this).setTitle("Delete " + fileType).setMessage("Are you sure you want to delete this " + fileType + "?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                int pos = pager.getCurrentItem();
                // With only one file left there is no neighbour to scroll to, so it is deleted at
                // once and the viewer closes.
                if (FileManager.getInstance().getFilesCount() == 1) {
                    deleteFile(pos);
                    finish();
                    return;
                }
                needReload = true;
                deletePos = pos;
                // The last page steps back and every other page steps forward, so the scroll
                // always has a neighbour to land on before the deferred deletion runs.
                if (pos == FileManager.getInstance().getFilesCount() - 1) {
                    pager.setCurrentItem(pos - 1);
                } else {
                    pager.setCurrentItem(pos + 1);
                }
            }
        }).setNegativeButton("No", null).show();
    }

    /**
     * The order matters: the path is read from FileManager before its entry is removed, and the
     * media-store row and the file go before that entry does.
     */
    private void deleteFile(int pos) {
        File file = new File(FileManager.getInstance().getPath(pos));
        deleteFromGallery(file);
        file.delete();
        FileManager.getInstance().deleteFile(pos);
        this.adapter.notifyDataSetChanged();
        // Setting the adapter again rebuilds every page, together with POSITION_NONE, and the
        // caller then sets the current item.
        this.pager.setAdapter(this.adapter);
    }

    /**
     * Only layBar's visibility decides the toggle, and bottomBar follows it.
     */
    private void toggleViewVisible() {
        if (this.layBar.getVisibility() == View.VISIBLE) {
            hideBars();
        } else {
            showBars();
        }
    }

    private void showBars() {
        this.layBar.setVisibility(View.VISIBLE);
        this.bottomBar.setVisibility(View.VISIBLE);
        // The background is white while the bars show and black while they are hidden.
        this.pager.setBackgroundColor(Color.WHITE);
    }

    private void hideBars() {
        this.layBar.setVisibility(View.GONE);
        this.bottomBar.setVisibility(View.GONE);
        this.pager.setBackgroundColor(Color.BLACK);
    }

    private void deleteFromGallery(File photo) {
        try {
            // The row is matched on the absolute path, in the video table for an .mp4 and the
            // images table otherwise. Any exception is logged and deletion of the file continues.
            getContentResolver().delete(photo.getName().endsWith(".mp4") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{photo.getAbsolutePath()});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty override, so system back is ignored, and btnBack is the only exit that returns
     * "newPosition".
     */
    public void onBackPressed() {
    }
}
