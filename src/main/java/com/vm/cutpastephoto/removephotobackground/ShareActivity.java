/*
 * Displays the image file whose path arrives in the "imageUrl" extra, which start puts there. The
 * share button sends an ACTION_SEND chooser carrying a content URI built by
 * GalleryTabsPagerActivity.getImageUri. imagePath links the two steps.
 */
package com.vm.cutpastephoto.removephotobackground;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.vm.cutpastephoto.removephotobackground.gallerywithflicker.GalleryTabsPagerActivity;

import java.io.File;

/**
 * Shows a saved picture ("imageUrl") with a button that shares it.
 */
public class ShareActivity extends AppCompatActivity {
    /**
     * The file path kept from the intent. The share action builds its URI from it.
     */
    private String imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        imagePath = getIntent().getStringExtra("imageUrl");
        // Without the extra the image view stays empty.
        if (imagePath != null) {
            ((ImageView) findViewById(R.id.image_share)).setImageBitmap(BitmapFactory.decodeFile(imagePath));
        }
    }

    /**
     * Opens the share screen on the saved picture.
     */
    public static void start(Activity activity, File saved) {
        Intent intent = new Intent(activity, ShareActivity.class);
        // Only the path string travels in the intent, not the bitmap.
        intent.putExtra("imageUrl", saved.getPath());
        activity.startActivity(intent);
    }

    public void onClickShare(View view) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        // The read grant lets the receiving app open the content URI.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // EXTRA_STREAM carries the picture as a URI, as ACTION_SEND expects.
        share.putExtra(Intent.EXTRA_STREAM, GalleryTabsPagerActivity.getImageUri(this, new File(imagePath)));
        startActivity(Intent.createChooser(share, getString(R.string.label_share)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
