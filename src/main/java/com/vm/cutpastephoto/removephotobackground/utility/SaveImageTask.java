package com.vm.cutpastephoto.removephotobackground.utility;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.vm.cutpastephoto.removephotobackground.R;
import com.vm.cutpastephoto.removephotobackground.util.AppStorage;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Saves a picture as PNG, with a LoadingDialog while it works, then hands the file to the
 * listener on the main thread. A cut (isCut) goes to the cut folder, anything else to the
 * creations folder (external storage + R.string.image_path + a unique part).
 */
public class SaveImageTask extends AsyncTask<Void, Void, File> {

    public interface SaveImageListener {
        void shareImage(File saveFile);
    }

    private final Activity activity;
    private final Bitmap bitmap;
    private final boolean isCut;
    private final SaveImageListener listener;
    private final String pathPrefix;
    private LoadingDialog loadingDialog;

    public SaveImageTask(Activity activity, Bitmap bitmap, boolean isCut, SaveImageListener listener) {
        this.activity = activity;
        this.bitmap = bitmap;
        this.isCut = isCut;
        this.listener = listener;
        pathPrefix = isCut ? AppStorage.cutPhotoFolderPath + "cut_"
                : Environment.getExternalStorageDirectory().toString() + activity.getString(R.string.image_path);
    }

    @Override
    protected void onPreExecute() {
        loadingDialog = new LoadingDialog(activity);
    }

    @Override
    protected File doInBackground(Void... params) {
        try {
            return save(bitmap, pathPrefix);
        } catch (Exception e) {
            Log.v("KM", "Error saving picture", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(File file) {
        loadingDialog.dismiss();
        if (file == null) {
            Toast.makeText(activity, R.string.unable_collage, Toast.LENGTH_LONG).show();
        } else {
            listener.shareImage(file);
        }
    }

    /**
     * Writes the bitmap to pathPrefix + a unique number + ".png", making the folder as needed.
     */
    public static File save(Bitmap bitmap, String pathPrefix) throws Exception {
        long unique = System.currentTimeMillis();
        File file = new File(pathPrefix + unique + ".png");
        while (file.exists()) {
            file = new File(pathPrefix + (++unique) + ".png");
        }
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new Exception("PNG not written");
            }
        } finally {
            out.close();
        }
        return file;
    }
}
