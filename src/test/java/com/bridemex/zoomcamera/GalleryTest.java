/*
 * Robolectric tests of the capture list, the gallery grid and the photo viewer over three files
 * written to the app's picture folder. setUp stamps each file with a modification time and
 * registers a duration for it in the shadow MediaMetadataRetriever, then rescans FileManager,
 * whose singleton otherwise carries state from one test to the next. The tests click through
 * GalleryActivity and PhotoViewActivity, read the intents they start, and use idle, settle and
 * confirmDelete to run posted work and the pager's scroll on the simulated main-looper clock.
 */
package com.bridemex.zoomcamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bridemex.zoomcamera.utils.FileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    private File photo;
    private File shortVideo;
    private File longVideo;

    @Before
    public void setUp() throws Exception {
        // Two cameras, granted permissions, a content provider for "media" and a storage root,
        // with the image loader paused.
        Host.setUp(2);
        // Written newest first, to show that the list goes by age.
        longVideo = capture("20260101_000003.mp4", 3000, 3725000);
        // Ages 3000, 2000 and 1000 ms order the list photo, short video, long video; durations
        // 3725000 ms = 1 h 2 min 5 s and 65000 ms = 1 min 5 s are the "01:02:05" and "01:05" the
        // grid is expected to show.
        shortVideo = capture("20260101_000002.mp4", 2000, 65000);
        photo = capture("20260101_000001.jpg", 1000, 0);
        // Rescanning here replaces whatever list an earlier test left in the singleton.
        FileManager.getInstance().initPhotosPaths();
    }

    private File capture(String name, long age, long duration) throws Exception {
        File file = new File(Host.folder(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The file only needs to exist and be non-empty; its bytes are the name, not media.
            out.write(name.getBytes());
        }
        // The modification time, not the name or write order, is what fixes list order.
        file.setLastModified(1_700_000_000_000L + age);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse("file://" + file.getAbsolutePath())), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
        return file;
    }

    private static void idle() {
        // Runs every main-looper task due within one second of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Robolectric draws no frames, so the pager's scroll is stepped here as drawing would. */
    private static void settle(ViewPager pager) {
        // 60 frames of 16 ms is just under a second of simulated time, each followed by a scroll
        // step.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            pager.computeScroll();
        }
    }

    private static Intent viewerAt(int pos) {
        return new Intent(RuntimeEnvironment.getApplication(), PhotoViewActivity.class).putExtra("pos", pos);
    }

    private static Intent nextStarted(Activity activity) {
        // Each call takes the next intent off the shadow's queue, so repeated calls return the
        // starts in order.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void filesAreListedOldestFirst() {
        FileManager files = FileManager.getInstance();
        assertEquals(3, files.getFilesCount());
        assertEquals(photo.getAbsolutePath(), files.getPath(0));
        // The newest file is the long video, stamped 3000 ms past the base.
        assertEquals("file://" + longVideo.getAbsolutePath(), files.getNewPhotoUri());
        // Deleting the files on disk and rescanning leaves an empty list, so getNewPhotoUri
        // returns null.
        for (File file : Host.folder().listFiles()) {
            file.delete();
        }
        files.initPhotosPaths();
        assertNull(files.getNewPhotoUri());
    }

    /** The camera screen opens the gallery (and the viewer); the grid shows each file. */
    @Test
    public void galleryShowsTheCapturesAndOpensTheViewer() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One click starts two activities: first the viewer at position 0, then the gallery.
        main.findViewById(R.id.imgGallery).performClick();
        Intent first = nextStarted(main);
        assertEquals(PhotoViewActivity.class.getName(), first.getComponent().getClassName());
        assertEquals(0, first.getIntExtra("pos", -1));
        assertEquals(GalleryActivity.class.getName(), nextStarted(main).getComponent().getClassName());

        ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class).setup();
        GalleryActivity gallery = controller.get();
        // Lets the grid lay out and bind its three cells before they are inspected.
        idle();
        RecyclerView grid = gallery.findViewById(R.id.recView);
        assertEquals(3, grid.getChildCount());
        View photoCell = grid.findViewHolderForAdapterPosition(0).itemView;
        View videoCell = grid.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(View.GONE, photoCell.findViewById(R.id.iconVideo).getVisibility());
        assertEquals(View.VISIBLE, videoCell.findViewById(R.id.iconVideo).getVisibility());
        assertEquals("01:05", ((TextView) videoCell.findViewById(R.id.txtLength)).getText().toString());
        View longCell = grid.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("01:02:05", ((TextView) longCell.findViewById(R.id.txtLength)).getText().toString());
        // 10 px gaps shared by 3 columns, no outer edges: 0|7 3|4 6|0.
        assertEquals(0, grid.getLayoutManager().getLeftDecorationWidth(photoCell));
        // With spacing 10 and 3 columns, column 1 gets left 1*10/3 = 3 and right 10 - 2*10/3 = 4;
        // column 2 gets right 10 - 3*10/3 = 0.
        assertEquals(4, grid.getLayoutManager().getRightDecorationWidth(videoCell));
        assertEquals(0, grid.getLayoutManager().getRightDecorationWidth(longCell));

        videoCell.findViewById(R.id.img).performClick();
        // The gallery starts the viewer for a result, carrying the tapped cell's position.
        Intent viewer = shadowOf(gallery).getNextStartedActivityForResult().intent;
        assertEquals(PhotoViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(1, viewer.getIntExtra("pos", -1));

        // A deletion in the viewer refreshes the grid when the gallery comes back.
        FileManager.getInstance().deleteFile(0);
        // Going through pause and resume is what makes the gallery see the fileDeleted flag, clear
        // it and rebind two cells.
        controller.pause().resume();
        idle();
        assertFalse(FileManager.getInstance().fileDeleted);
        assertEquals(2, grid.getChildCount());

        gallery.findViewById(R.id.btnClose).performClick();
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void aPhotoCellOpensTheViewerToo() {
        // Leaves only the photo on disk so the grid has a single cell.
        shortVideo.delete();
        longVideo.delete();
        FileManager.getInstance().initPhotosPaths();
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        idle();
        ((RecyclerView) gallery.findViewById(R.id.recView)).getChildAt(0).findViewById(R.id.img).performClick();
        assertEquals(0, shadowOf(gallery).getNextStartedActivityForResult().intent.getIntExtra("pos", -1));
    }

    @Test
    public void landscapeGridHasFiveColumns() {
        // With the display turned to landscape the grid is built with five columns.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        assertEquals(5, ((GridLayoutManager) ((RecyclerView) gallery.findViewById(R.id.recView)).getLayoutManager()).getSpanCount());
    }

    /** The viewer counts, hides its bars, shares, plays, deletes and returns its position. */
    @Test
    public void viewerSharesPlaysDeletesAndReturns() {
        PhotoViewActivity viewer = Robolectric.buildActivity(PhotoViewActivity.class, viewerAt(1)).setup().get();
        idle();
        TextView title = viewer.findViewById(R.id.txtTitle);
        // Position 1 shows as "2/3": the title counts from 1.
        assertEquals("2/3", title.getText().toString());
        ViewPager pager = viewer.findViewById(R.id.viewPager);

        viewer.findViewById(R.id.btnShare).performClick();
        Intent chooser = nextStarted(viewer);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", share.getType());
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream is a content URI through the app's provider, not the file path.
        assertEquals("content://com.bridemex.zoomcamera.provider/pictures/ZoomCamera/20260101_000002.mp4", shared.toString());
        // After sharing, the top bar is hidden.
        assertEquals(View.GONE, viewer.findViewById(R.id.layBar).getVisibility());

        ViewGroup page = (ViewGroup) pager.getChildAt(0); // the current page comes first
        // Tapping the page brings the bar back.
        page.performClick();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.layBar).getVisibility());
        // The page's second child is the play control, which opens the same content URI with a
        // video type.
        page.getChildAt(1).performClick();
        Intent play = nextStarted(viewer);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(shared, play.getData());
        assertEquals("video/*", play.getType());

        confirmDelete(viewer);
        assertFalse(shortVideo.exists());
        assertEquals(2, FileManager.getInstance().getFilesCount());
        // After the delete the pager lands on the long video, which moved down to position 1.
        assertEquals(longVideo.getAbsolutePath(), FileManager.getInstance().getPath(pager.getCurrentItem()));
        assertEquals("2/2", title.getText().toString());

        viewer.findViewById(R.id.btnBack).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        // Back returns the current pager position under "newPosition".
        assertEquals(1, shadowOf(viewer).getResultIntent().getIntExtra("newPosition", -1));
        assertTrue(viewer.isFinishing());
    }

    private static PhotoViewActivity deleteInViewer(int pos) {
        // Builds a viewer at pos, lets it bind, then deletes its current file.
        PhotoViewActivity viewer = Robolectric.buildActivity(PhotoViewActivity.class, viewerAt(pos)).setup().get();
        idle();
        confirmDelete(viewer);
        return viewer;
    }

    /** Delete, then "Yes", then the pager's scroll to the neighbour. */
    private static void confirmDelete(PhotoViewActivity viewer) {
        viewer.findViewById(R.id.btnDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Without stepping the pager the scroll to the neighbouring page would never finish under
        // Robolectric.
        settle(viewer.findViewById(R.id.viewPager));
    }

    @Test
    public void deletingTheLastThenTheOnlyFile() {
        // Deleting the last of three moves the pager back to position 1, shown as "2/2".
        PhotoViewActivity viewer = deleteInViewer(2);
        assertFalse(longVideo.exists());
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals("2/2", ((TextView) viewer.findViewById(R.id.txtTitle)).getText().toString());

        // Drops the short video from the list only, so the next viewer opens over a list holding
        // just the photo.
        FileManager.getInstance().deleteFile(1);
        viewer = deleteInViewer(0);
        assertFalse(photo.exists());
        assertEquals(0, FileManager.getInstance().getFilesCount());
        // Deleting the only remaining file leaves nothing to show, and the viewer finishes.
        assertTrue(viewer.isFinishing());
    }
}
