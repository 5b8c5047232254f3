/*
 * Browses images on external storage in two levels, folders then one folder's images. onCreateView
 * scans storage on a background task and shows one cover image per folder. A tap on a cover opens
 * that folder, a tap on an image passes its path to the host, and canGoBack returns to the folder
 * level. openFolder tells the two levels apart, and a static field points at the attached gallery
 * so back handling can reach it.
 */
package com.vm.cutpastephoto.removephotobackground.gallerywithflicker.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.vm.cutpastephoto.removephotobackground.R;
import com.vm.cutpastephoto.removephotobackground.gallerywithflicker.adapters.PhotoGridAdapter;
import com.vm.cutpastephoto.removephotobackground.gallerywithflicker.listeners.OnImageSelectedListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The device gallery: the folders on external storage that hold images, newest first, then a
 * folder's images. A picked image goes to the host's onImageSelected.
 */
public class GalleryFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Set in onAttach and cleared in onDestroy only while it still points here, so a newer
     * gallery's registration is not wiped by an older one.
     */
    private static GalleryFragment instance;

    private OnImageSelectedListener listener;
    private PhotoGridAdapter adapter;
    /**
     * The newest image of each folder that holds images, newest first.
     */
    private List<File> folderCovers = new ArrayList<File>();
    /**
     * null at the folder level. Otherwise it is the folder whose images fill the grid.
     */
    private File openFolder;
    /**
     * Positions match the grid while a folder is open.
     */
    private List<File> images = new ArrayList<File>();

    /**
     * The gallery on screen, or null.
     */
    public static GalleryFragment getInstance() {
        return instance;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnImageSelectedListener, or this cast throws
        // ClassCastException.
        listener = (OnImageSelectedListener) context;
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GridView grid = (GridView) inflater.inflate(R.layout.fragment_grid, container, false);
        adapter = new PhotoGridAdapter(getContext());
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(this);
        new AsyncTask<Void, Void, List<File>>() {
            @Override
            protected List<File> doInBackground(Void... params) {
                return findImageFolders(Environment.getExternalStorageDirectory());
            }

            @Override
            protected void onPostExecute(List<File> found) {
                folderCovers = found;
                // If a folder was opened before the scan finished, its images stay on screen and
                // the covers show on the next return.
                if (openFolder == null) {
                    showFolders();
                }
            }
        }.execute();
        return grid;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (openFolder == null) {
            // Each cover's parent is the folder it stands for. Listing that folder runs on the
            // main thread.
            openFolder = folderCovers.get(position).getParentFile();
            images = listImages(openFolder);
            List<String> paths = new ArrayList<String>();
            for (File image : images) {
                paths.add(image.getPath());
            }
            adapter.setItems(paths, null);
        } else {
            listener.onImageSelected(images.get(position).getPath(), null, false);
        }
    }

    /**
     * Inside a folder, back returns to the folders and this is false; at the folders it is true.
     */
    public boolean canGoBack() {
        // Has a side effect: inside a folder it switches the grid back to the covers.
        if (openFolder != null) {
            showFolders();
            return false;
        }
        return true;
    }

    private void showFolders() {
        openFolder = null;
        List<String> covers = new ArrayList<String>();
        List<String> names = new ArrayList<String>();
        for (File cover : folderCovers) {
            covers.add(cover.getPath());
            // The caption is the folder's own name, not the image's.
            names.add(cover.getParentFile().getName());
        }
        adapter.setItems(covers, names);
    }

    private static final Comparator<File> NEWEST_FIRST = new Comparator<File>() {
        @Override
        public int compare(File first, File second) {
            // Second before first gives newest first; Long.compare avoids the overflow a
            // subtraction could give. Collections.sort is stable, so equal times keep the order
            // found.
            return Long.compare(second.lastModified(), first.lastModified());
        }
    };

    static boolean isImage(File file) {
        // Matches extensions case-insensitively. isFile keeps out folders whose names end the same
        // way.
        String name = file.getName().toLowerCase();
        return file.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
                || name.endsWith(".webp"));
    }

    /**
     * The folder's images, newest first.
     */
    static List<File> listImages(File folder) {
        List<File> found = new ArrayList<File>();
        // listFiles returns null for a path that can't be listed, which gives an empty list.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (isImage(file)) {
                    found.add(file);
                }
            }
        }
        Collections.sort(found, NEWEST_FIRST);
        return found;
    }

    /**
     * The newest image of every folder under root that holds images, newest first; hidden folders
     * and those with a .nomedia file are skipped, as the media scanner does.
     */
    static List<File> findImageFolders(File root) {
        List<File> found = new ArrayList<File>();
        collectImageFolders(root, found);
        Collections.sort(found, NEWEST_FIRST);
        return found;
    }

    private static void collectImageFolders(File folder, List<File> found) {
        // Skips hidden folders and those holding a .nomedia file, together with everything under
        // them. The root is checked too.
        if (folder.getName().startsWith(".") || new File(folder, ".nomedia").exists()) {
            return;
        }
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        List<File> images = listImages(folder);
        if (!images.isEmpty()) {
            // The first entry is the newest, because listImages sorts newest first.
            found.add(images.get(0));
        }
        // Depth first, so a folder's cover is added before those of its subfolders;
        // findImageFolders then sorts them all.
        for (File file : files) {
            if (file.isDirectory()) {
                collectImageFolders(file, found);
            }
        }
    }
}
