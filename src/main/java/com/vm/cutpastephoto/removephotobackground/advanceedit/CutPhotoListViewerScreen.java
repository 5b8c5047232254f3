/*
 * Lists the image files of a folder, newest first, in a grid. Taps are routed by the intent's
 * extras in a fixed order: "isMirror" saves a mirrored copy, "isBlend" picks a background and
 * opens the blend screen, and the default sends the cut to the cut screen. The list is rebuilt on
 * every resume, so cuts saved by screens started from here show up on return.
 */
package com.vm.cutpastephoto.removephotobackground.advanceedit;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.vm.cutpastephoto.removephotobackground.R;
import com.vm.cutpastephoto.removephotobackground.ShareActivity;
import com.vm.cutpastephoto.removephotobackground.cut.CutPhotoScreen;
import com.vm.cutpastephoto.removephotobackground.gallerywithflicker.GalleryTabsPagerActivity;
import com.vm.cutpastephoto.removephotobackground.gallerywithflicker.adapters.PhotoGridAdapter;
import com.vm.cutpastephoto.removephotobackground.paste.PhotoDateComparator;
import com.vm.cutpastephoto.removephotobackground.paste.PhotoItem;
import com.vm.cutpastephoto.removephotobackground.smartblend.SmartBlendScreen;
import com.vm.cutpastephoto.removephotobackground.util.AppStorage;
import com.vm.cutpastephoto.removephotobackground.utility.SaveImageTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The cuts of the cut folder in a grid under "title". A tapped cut is refined in the cut screen,
 * or with "isMirror" saved beside its mirror image, or with "isBlend" blended on a background.
 */
public class CutPhotoListViewerScreen extends AppCompatActivity implements AdapterView.OnItemClickListener,
        SaveImageTask.SaveImageListener {
    /**
     * Request codes that tell results apart. onActivityResult acts only on PICK_BACKGROUND;
     * refined cuts appear through onResume's reload.
     */
    private static final int REFINE_CUT = 10;
    private static final int PICK_BACKGROUND = 11;

    private PhotoGridAdapter adapter;
    /**
     * Must stay in the adapter's order, because onItemClick indexes it by grid position.
     */
    protected List<String> paths = new ArrayList<String>();
    /**
     * Holds the tapped cut between starting the background picker and receiving its result.
     */
    private String blendCutPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_viewer);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
        GridView grid = findViewById(R.id.grid);
        adapter = new PhotoGridAdapter(this);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reading the folder on each resume shows cuts added or replaced while another screen
        // was on top.
        paths = listNewestFirst(getFolder());
        adapter.setItems(paths, null);
    }

    /**
     * Override point for subclasses that list another folder.
     */
    protected String getFolder() {
        return AppStorage.cutPhotoFolderPath;
    }

    /**
     * The files of the folder, newest first.
     */
    public static List<String> listNewestFirst(String folder) {
        List<PhotoItem> items = new ArrayList<PhotoItem>();
        // listFiles returns null when the folder is missing or unreadable; that case gives an
        // empty list.
        File[] files = new File(folder).listFiles();
        if (files != null) {
            for (File file : files) {
                // Subfolders are skipped; only plain files are listed.
                if (file.isFile()) {
                    PhotoItem item = new PhotoItem();
                    item.setPath(file.getPath());
                    item.setDate(file.lastModified());
                    items.add(item);
                }
            }
        }
        // The order comes from PhotoDateComparator applied to each file's lastModified time.
        Collections.sort(items, new PhotoDateComparator());
        List<String> sorted = new ArrayList<String>();
        for (PhotoItem item : items) {
            sorted.add(item.getPath());
        }
        return sorted;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String path = paths.get(position);
        // isMirror is checked before isBlend, so an intent with both mirrors.
        if (getIntent().getBooleanExtra("isMirror", false)) {
            Bitmap cut = BitmapFactory.decodeFile(path);
            if (cut == null) {
                Toast.makeText(this, R.string.unable_to_load, Toast.LENGTH_LONG).show();
                return;
            }
            // The mirrored bitmap goes to SaveImageTask with this screen as listener, whose
            // shareImage opens the share screen.
            new SaveImageTask(this, createMirror(cut), false, this).execute();
        } else if (getIntent().getBooleanExtra("isBlend", false)) {
            blendCutPath = path;
            Intent intent = new Intent(this, GalleryTabsPagerActivity.class);
            intent.putExtra("isCutSelected", false);
            intent.putExtra("title", getString(R.string.paste_title));
            // The picker is told this is not a cut selection; its "path" result becomes the blend
            // background.
            startActivityForResult(intent, PICK_BACKGROUND);
        } else {
            Intent intent = new Intent(this, CutPhotoScreen.class);
            intent.putExtra("url", path);
            intent.putExtra("iscut", true);
            // With result_return, CutPhotoScreen hands the saved path back and finishes instead of
            // only showing a toast.
            intent.putExtra("result_return", true);
            startActivityForResult(intent, REFINE_CUT);
        }
    }

    /**
     * The cut with its mirror image beside it, on the right.
     */
    public static Bitmap createMirror(Bitmap cut) {
        // The output is twice as wide as the input. Each row is read once and written as the
        // original followed by its reverse. For a 3-pixel row [a, b, c] the output row is [a, b,
        // c, c, b, a].
        int width = cut.getWidth();
        int height = cut.getHeight();
        // Row-sized buffers keep memory at one row rather than the whole image.
        int[] row = new int[width];
        int[] mirrored = new int[width * 2];
        Bitmap result = Bitmap.createBitmap(width * 2, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            cut.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                mirrored[x] = row[x];
                // Index 2w-1-x puts pixel x at the matching spot counted from the right edge. With
                // w = 3, pixel 0 lands at 5.
                mirrored[width * 2 - 1 - x] = row[x];
            }
            result.setPixels(mirrored, 0, width * 2, 0, y, width * 2, 1);
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty pick starts nothing, and blendCutPath is simply left as it was.
        if (requestCode == PICK_BACKGROUND && resultCode == RESULT_OK && data != null) {
            Intent intent = new Intent(this, SmartBlendScreen.class);
            intent.putExtra("url", data.getStringExtra("path"));
            intent.putExtra("cutPath", blendCutPath);
            // The picker's licence text is passed on unchanged to the blend screen.
            intent.putExtra("licence", data.getStringExtra("licence"));
            startActivity(intent);
        }
    }

    @Override
    public void shareImage(File saveFile) {
        ShareActivity.start(this, saveFile);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
