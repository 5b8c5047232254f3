/*
 * Callback that hands over a chosen photo's path and its licence text.
 */
package com.vm.cutpastephoto.removephotobackground.gallerywithflicker.listeners;

public interface OnFlickrPhotoSelectedListener {
    void onPhotoSelected(String imagePath, String imageLicence);
}
