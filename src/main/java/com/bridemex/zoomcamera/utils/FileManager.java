/*
 * A lazily created singleton keeps the absolute paths of the .jpg, .png and .mp4 files in
 * Pictures/<app_name>, in list order that screens use as positions. initPhotosPaths rebuilds the
 * list from disk, oldest first, and addPhoto and addVideo append new captures at the end, so the
 * newest stays last where getNewPhotoUri looks. deleteFile only drops a position from the list and
 * raises fileDeleted; it does not touch the file on disk.
 */
package com.bridemex.zoomcamera.utils;

import android.os.Environment;

import com.bridemex.zoomcamera.NVApplication;
import com.bridemex.zoomcamera.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The photos and videos captured into Pictures/<app_name>, oldest first.
 */
public class FileManager {
    /**
     * Created on the first getInstance call and then shared by every caller in the process.
     */
    private static FileManager instance;

    // Set when the viewer deletes a file, so the gallery knows to refresh.
    public boolean fileDeleted;

    /**
     * Index in this list is the position passed between the gallery and the viewer.
     */
    private final List<String> paths = new ArrayList<>();

    public static FileManager getInstance() {
        if (instance == null) {
            instance = new FileManager();
        }
        return instance;
    }

    public void initPhotosPaths() {
        // Cleared first so a rescan replaces the entries instead of adding duplicates; a missing
        // folder therefore leaves an empty list.
        paths.clear();
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                NVApplication.getContext().getString(R.string.app_name));
        // listFiles returns null when the folder does not exist or cannot be read.
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        // Sorted by modification time with the name breaking ties; files stamped 1000, 2000 and
        // 3000 ms past the same base come out in that order.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
        for (File file : files) {
            String name = file.getName();
            // The suffix test is case-sensitive, so a name ending in ".JPG" is skipped.
            if (name.endsWith(".jpg") || name.endsWith(".png") || name.endsWith(".mp4")) {
                paths.add(file.getAbsolutePath());
            }
        }
    }

    public int getFilesCount() {
        return paths.size();
    }

    public String getPath(int pos) {
        return paths.get(pos);
    }

    public String getUriForPosition(int pos) {
        return "file://" + paths.get(pos);
    }

    public String getNewPhotoUri() {
        // Returns null on an empty list, otherwise the file URI of the last entry.
        return paths.isEmpty() ? null : getUriForPosition(paths.size() - 1);
    }

    public void addPhoto(String path) {
        paths.add(path);
    }

    public void addVideo(File file) {
        paths.add(file.getAbsolutePath());
    }

    public void deleteFile(int pos) {
        // An out-of-range pos throws IndexOutOfBoundsException before the flag is set.
        paths.remove(pos);
        fileDeleted = true;
    }
}
