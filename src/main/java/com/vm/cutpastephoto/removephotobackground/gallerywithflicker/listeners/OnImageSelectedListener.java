/*
 * Callback for a chosen image: its path, its licence and whether isProNeeded holds.
 */
package com.vm.cutpastephoto.removephotobackground.gallerywithflicker.listeners;

public interface OnImageSelectedListener {
    void onImageSelected(String imagePath, String imageLicence, boolean isProNeeded);
}
