/*
 * Binds each PhotoItem to an ImageView cell: Glide loads the file at its path center-cropped, with
 * a half-size thumbnail and a loader placeholder, through the fragment's RequestManager, so the
 * fragment can pause and resume every item load. A tap on a cell reports that item's path to the
 * PhotoSelectListener the fragment sets. The list is held by reference and is never changed here,
 * and recycled cells have their Glide request cleared.
 */
package com.vm.cutpastephoto.removephotobackground.fragments;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import com.vm.cutpastephoto.removephotobackground.R;
import com.vm.cutpastephoto.removephotobackground.gallerywithflicker.utils.PermissionUtils;
import com.vm.cutpastephoto.removephotobackground.paste.PhotoItem;

import java.io.File;
import java.util.ArrayList;

public class PhotoListAdapter extends RecyclerView.Adapter<PhotoListAdapter.PhotoViewHolder> {
    private final ArrayList<PhotoItem> photos;
    private LayoutInflater inflater;
    /**
     * Stays null until setOnItemClickListener is called; a cell bound with a null listener ignores
     * taps.
     */
    private PhotoGalleryFragment.PhotoSelectListener listener = null;
    private RequestManager requestManager;

    public PhotoListAdapter(Context context, RequestManager requestManager, ArrayList<PhotoItem> list) {
        photos = list;
        this.requestManager = requestManager;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.item_horizontallist_paste, parent, false);
        return new PhotoViewHolder(itemView);
    }

    public void setOnItemClickListener(PhotoGalleryFragment.PhotoSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(PhotoViewHolder holder, int position) {
        // The listener is passed on every bind, so a listener set after the adapter is attached
        // still reaches cells bound later.
        holder.bind(requestManager, photos.get(holder.getAdapterPosition()),listener);
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    @Override
    public void onViewRecycled(PhotoViewHolder holder) {
        // Clears the cell's pending or finished load so a reused cell does not keep showing the
        // previous photo.
        Glide.clear(holder.photoView);
        super.onViewRecycled(holder);
    }

    static class PhotoViewHolder extends RecyclerView.ViewHolder {
        private ImageView photoView;

        PhotoViewHolder(View itemView) {
            super(itemView);
            photoView = (ImageView) itemView.findViewById(R.id.iv_photo);
        }

        void bind(RequestManager requestManager, final PhotoItem photo, final PhotoGalleryFragment.PhotoSelectListener listener) {
            // Without permission no image is requested, but the click listener below is still
            // attached.
            if (PermissionUtils.hasPermission(photoView.getContext())) {
                requestManager.load(new File(photo.getPath())).centerCrop().crossFade().thumbnail(0.5f).placeholder(R.drawable.ic_loader_01).into(photoView);
            }
            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onItemSelected(photo.getPath());
                    }
                }
            });
        }
    }
}
