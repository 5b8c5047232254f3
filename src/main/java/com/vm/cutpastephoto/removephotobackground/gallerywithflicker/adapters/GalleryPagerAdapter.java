/*
 * Supplies the fragments for a pager of tabCount pages. Position 0 is a new GalleryFragment, and
 * every other position is a FlickrFragment told by its arguments to search the top-background
 * query.
 */
package com.vm.cutpastephoto.removephotobackground.gallerywithflicker.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.vm.cutpastephoto.removephotobackground.gallerywithflicker.fragments.FlickrFragment;
import com.vm.cutpastephoto.removephotobackground.gallerywithflicker.fragments.GalleryFragment;

/**
 * Tab 0 the device gallery, tab 1 (when tabCount is 2) the top backgrounds from Flickr.
 */
public class GalleryPagerAdapter extends FragmentPagerAdapter {
    /**
     * getCount returns this as given, so a value above 2 adds more Flickr pages.
     */
    private final int tabCount;

    public GalleryPagerAdapter(FragmentManager fm, int tabCount) {
        super(fm);
        this.tabCount = tabCount;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return new GalleryFragment();
        }
        // Passing null leaves FlickrFragment to take its listener from the host activity in
        // onAttach.
        FlickrFragment topBackgrounds = FlickrFragment.newInstance(null);
        Bundle arguments = new Bundle();
        arguments.putBoolean(FlickrFragment.ARG_TOP_BACKGROUNDS, true);
        topBackgrounds.setArguments(arguments);
        return topBackgrounds;
    }

    @Override
    public int getCount() {
        return tabCount;
    }
}
