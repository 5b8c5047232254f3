/*
 * Reuses the cut-photo list screen for the creations folder. It changes the title, points the list
 * at the folder where SaveImageTask writes pictures that are not cuts, and opens a tapped file in
 * the share screen.
 */
package com.vm.cutpastephoto.removephotobackground.yourcreation;

import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;

import com.vm.cutpastephoto.removephotobackground.R;
import com.vm.cutpastephoto.removephotobackground.ShareActivity;
import com.vm.cutpastephoto.removephotobackground.advanceedit.CutPhotoListViewerScreen;

import java.io.File;

/**
 * The saved creations, newest first; a tap opens the picture in the share screen.
 */
public class YourCreationListScreen extends CutPhotoListViewerScreen {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.title_your_creation);
    }

    /**
     * The creations folder: R.string.image_path less its file prefix.
     */
    @Override
    protected String getFolder() {
        String path = Environment.getExternalStorageDirectory().toString() + getString(R.string.image_path);
        // Keeps everything up to and including the last slash; an image_path of "/A/B/photo_"
        // gives the external storage path plus "/A/B/".
        return path.substring(0, path.lastIndexOf('/') + 1);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // paths is the superclass's list of file paths, indexed by the tapped position.
        ShareActivity.start(this, new File(paths.get(position)));
    }
}
