/*
 * Base for screens that can save their picture. Subclasses call setContentWithToolbar, which
 * installs the toolbar and reads the optional "licence" extra, and they implement onSave for the
 * save menu item. The menu shows the licence item only when that extra was present. shareImage is
 * the SaveImageTask listener callback and opens the saved file in the share screen.
 */
package com.vm.cutpastephoto.removephotobackground.utility;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.vm.cutpastephoto.removephotobackground.PhotoLicenseActivity;
import com.vm.cutpastephoto.removephotobackground.R;
import com.vm.cutpastephoto.removephotobackground.ShareActivity;

import java.io.File;

/**
 * A picture screen with a toolbar whose menu saves the picture and, when a "licence" came in,
 * opens the licence page; the saved picture opens in the share screen.
 */
public abstract class EditorActivity extends AppCompatActivity implements SaveImageTask.SaveImageListener {
    protected String licence;

    protected void setContentWithToolbar(int layout, int title) {
        setContentView(layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar() is non-null only because a toolbar was just installed as the
        // action bar, so the layout must contain R.id.toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(title);
        licence = getIntent().getStringExtra("licence");
    }

    protected abstract void onSave();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        // Relies on licence having been read already, which setContentWithToolbar does; without
        // that call the item stays hidden.
        menu.findItem(R.id.imgShowLicence).setVisible(licence != null);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_save) {
            onSave();
        } else if (id == R.id.imgShowLicence) {
            Intent intent = new Intent(this, PhotoLicenseActivity.class);
            // The licence page reads the address under the "license" spelling (see HomeTest's
            // licence test), unlike the "licence" extra read above.
            intent.putExtra("license", licence);
            startActivity(intent);
        } else if (id == android.R.id.home) {
            finish();
        }
        // Every branch still falls through to the superclass and returns its result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void shareImage(File saveFile) {
        ShareActivity.start(this, saveFile);
    }
}
