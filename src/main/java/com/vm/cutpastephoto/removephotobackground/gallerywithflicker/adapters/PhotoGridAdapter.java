/*
 * Backs a grid of images loaded by Glide from whatever string each item holds, with an optional
 * caption under each. setItems replaces both lists and refreshes the grid.
 */
package com.vm.cutpastephoto.removephotobackground.gallerywithflicker.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.vm.cutpastephoto.removephotobackground.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Thumbnails (file paths or addresses) with an optional label under each.
 */
public class PhotoGridAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Filled by copying from the caller's list, so later changes to that list don't reach the grid
     * until setItems is called again.
     */
    private final List<String> images = new ArrayList<String>();
    /**
     * May be shorter than images or empty. Items past its end show no caption.
     */
    private final List<String> labels = new ArrayList<String>();

    public PhotoGridAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<String> newImages, List<String> newLabels) {
        images.clear();
        images.addAll(newImages);
        labels.clear();
        if (newLabels != null) {
            labels.addAll(newLabels);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public String getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views keep their old image and caption, so both are set again below on every
        // call.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_grid_photo, parent, false);
        ImageView image = (ImageView) view.findViewById(R.id.grid_image);
        Glide.with(context).load(images.get(position)).centerCrop().placeholder(R.drawable.ic_loader_01).into(image);
        TextView label = (TextView) view.findViewById(R.id.grid_label);
        label.setText(position < labels.size() ? labels.get(position) : null);
        // Hides the caption row when there is no label, instead of leaving an empty gap.
        label.setVisibility(position < labels.size() ? View.VISIBLE : View.GONE);
        return view;
    }
}
