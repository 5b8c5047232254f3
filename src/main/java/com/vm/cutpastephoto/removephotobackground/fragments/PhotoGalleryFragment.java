/*
 * Lists cut photos in a horizontal RecyclerView: onCreateView wires the buttons and starts an
 * AsyncTask that rescans the folder in the background, refills the shared AppStorage.photoItems
 * list, sorts it, and hands a copy to a new PhotoListAdapter on the main thread. Glide requests
 * are paused during fast scrolls and resumed when scrolling slows or stops, but only while
 * PermissionUtils reports permission. A running scan is cancelled in onStop and onDestroy, and a
 * cancelled AsyncTask skips onPostExecute, so no adapter is installed afterwards. reloadPhotos
 * starts a fresh scan that ends with a new adapter.
 */
package com.vm.cutpastephoto.removephotobackground.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import com.vm.cutpastephoto.removephotobackground.R;
import com.vm.cutpastephoto.removephotobackground.util.AppStorage;
import com.vm.cutpastephoto.removephotobackground.gallerywithflicker.utils.PermissionUtils;
import com.vm.cutpastephoto.removephotobackground.paste.PhotoDateComparator;
import com.vm.cutpastephoto.removephotobackground.paste.PhotoItem;
import com.vm.cutpastephoto.removephotobackground.utility.LoadingDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Horizontal strip of the files found directly in AppStorage.cutPhotoFolderPath, ordered by
 * PhotoDateComparator; picks, OK, cancel and add-cut are reported to the host through
 * PhotoPickerListener.
 */
public class PhotoGalleryFragment extends Fragment {

    /**
     * The hosting context must implement this, because onAttach casts it without a check and any
     * other host throws ClassCastException there.
     */
    public interface PhotoPickerListener {
        void onPhotoPicked(String path);

        void onAddCutClicked();

        void onOkClicked();

        void onCancelClicked();
    }

    /**
     * Item-level callback from PhotoListAdapter back to this fragment, which forwards the path to
     * PhotoPickerListener.onPhotoPicked.
     */
    public interface PhotoSelectListener {
        void onItemSelected(String path);
    }

    private PhotoPickerListener listener;
    private RecyclerView recyclerView;
    /**
     * Current scan; replaced on each loadPhotos call and set to null by onStop only when it was
     * still running.
     */
    private AsyncTask<String, Integer, ArrayList<PhotoItem>> loadTask;
    /**
     * Never changed after this initializer, so the add-cut button is always shown and wired.
     */
    private boolean showAddCut = true;

    public static PhotoGalleryFragment newInstance() {
        return new PhotoGalleryFragment();
    }

    @Override
    public void onAttach(Context context) {
        listener = (PhotoPickerListener) context;
        super.onAttach(context);
    }

    @Override
    public void onDestroy() {
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
        super.onDestroy();
    }

    private RequestManager requestManager;
    private LinearLayoutManager layoutManager;
    /**
     * Compared against the absolute dy of each onScrolled call; a larger value pauses Glide
     * requests.
     */
    private int scrollThreshold = 30;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Glide bound to this fragment's lifecycle; the same RequestManager is passed to the
        // adapter, so pausing and resuming here also affects item loads.
        requestManager = Glide.with(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragement_layout_custom_sticker_horizontal_list, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);

        if (recyclerView != null) {
            final Context context = view.getContext();
            layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            recyclerView.setLayoutManager(layoutManager);
        }
        // pause image loading while the list scrolls fast
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Example: a dy of 45 pauses requests, while a dy of 12 resumes them if permission
                // is granted.
                if (Math.abs(dy) > scrollThreshold) {
                    requestManager.pauseRequests();
                } else {
                    refreshImageLoader();
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    refreshImageLoader();
                }
            }
        });

        TextView ok = (TextView) view.findViewById(R.id.textViewOk);
        TextView cancel = (TextView) view.findViewById(R.id.textViewCancel);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onOkClicked();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onCancelClicked();
            }
        });
        ImageView previous = (ImageView) view.findViewById(R.id.imageViewPrevious);
        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Scrolls so the item just before the first visible one comes into view.
                recyclerView.getLayoutManager().scrollToPosition(layoutManager.findFirstVisibleItemPosition() - 1);
            }
        });
        ImageView next = (ImageView) view.findViewById(R.id.imageViewNext);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Scrolls so the item just after the last visible one comes into view.
                recyclerView.getLayoutManager().scrollToPosition(layoutManager.findLastVisibleItemPosition() + 1);
            }
        });
        View addCut = view.findViewById(R.id.imageview_add_cut);
        if (showAddCut) {
            addCut.setVisibility(View.VISIBLE);
            addCut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onAddCutClicked();
                }
            });
        } else
            addCut.setVisibility(View.GONE);
        // Every view creation rescans, so returning to this fragment picks up files added since.
        loadPhotos();
        return view;
    }

    private void loadPhotos() {
        loadTask = new AsyncTask<String, Integer, ArrayList<PhotoItem>>() {
            private LoadingDialog loadingDialog;

            @Override
            protected void onPreExecute() {
                // Created before the scan starts and dismissed in onPhotosLoaded once results
                // arrive.
                loadingDialog = new LoadingDialog(PhotoGalleryFragment.this.getActivity());
            }

            @Override
            protected ArrayList<PhotoItem> doInBackground(String... params) {
                return scanPhotos(params);
            }


            @Override
            protected void onPostExecute(ArrayList<PhotoItem> paths) {
                onPhotosLoaded(paths);
            }

            // Runs on the main thread via onPostExecute: installs the list if there is one, then
            // dismisses the loading dialog.
            protected void onPhotosLoaded(ArrayList<PhotoItem> photos) {
                if (photos != null)
                    showPhotos(photos);
                if (loadingDialog != null)
                    loadingDialog.dismiss();
                super.onPostExecute(photos);
            }

            // Keeps only regular files directly in the folder, skipping subfolders and not
            // filtering by type. If the folder is missing or cannot be listed, the shared list is
            // left as it was and its previous contents are returned.
            protected ArrayList<PhotoItem> scanPhotos(String[] params) {
                File rootDir = new File(AppStorage.cutPhotoFolderPath);
                if (rootDir.exists()) {
                    File[] files = rootDir.listFiles();
                    if (files != null) {
                        // Cleared only after the listing succeeded, so a failed listing keeps the
                        // last results.
                        AppStorage.photoItems.clear();
                        for (File file : files) {
                            if (file.isFile()) {
                                PhotoItem item = new PhotoItem();
                                item.setDate(file.lastModified());
                                item.setPath(file.getAbsolutePath());
                                AppStorage.photoItems.add(item);
                            }
                        }
                        // The order is whatever PhotoDateComparator defines over the lastModified
                        // values stored just above.
                        Collections.sort(AppStorage.photoItems, new PhotoDateComparator());
                    }
                }

                // Returns a copy, so the adapter never holds the list that the next scan clears on a
                // background thread.
                return new ArrayList<PhotoItem>(AppStorage.photoItems);
            }
        };
        loadTask.execute();
    }

    /**
     * Builds a new adapter each time instead of updating the old one; item taps go straight to the
     * host as onPhotoPicked.
     */
    private void showPhotos(ArrayList<PhotoItem> photos) {
        if (photos != null) {
            PhotoListAdapter adapter = new PhotoListAdapter(getContext(), requestManager, photos);
            recyclerView.setAdapter(adapter);
            adapter.setOnItemClickListener(new PhotoSelectListener() {
                @Override
                public void onItemSelected(String path) {
                    listener.onPhotoPicked(path);
                }
            });
        }
    }

    /**
     * Call only after onCreateView, since the result is shown through recyclerView.
     */
    public void reloadPhotos() {
        loadPhotos();
    }

    @Override
    public void onStop() {
        if (loadTask != null) {
            // Only a RUNNING task is cancelled and dropped; a finished or pending task reference
            // is kept, and onDestroy checks it again.
            if (loadTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                loadTask.cancel(true);
                loadTask = null;
            }
        }
        super.onStop();
    }

    private void refreshImageLoader() {
        // Resumes only when PermissionUtils grants permission; otherwise requests stay paused.
        if (PermissionUtils.hasPermission(this)) {
            requestManager.resumeRequests();
        }
    }
}
