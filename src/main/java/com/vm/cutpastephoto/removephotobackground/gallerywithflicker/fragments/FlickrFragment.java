/*
 * Searches Flickr photos and shows the results in a grid. search builds the REST address,
 * downloads and parses the JSON on a background task, and fills parallel lists of photo addresses
 * and licence addresses whose indexes match the grid positions. A tap downloads that photo into
 * the cache directory and passes its local path and licence to the listener. A search asked for
 * before the view exists is held in pendingQuery and run by onCreateView.
 */
package com.vm.cutpastephoto.removephotobackground.gallerywithflicker.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.vm.cutpastephoto.removephotobackground.R;
import com.vm.cutpastephoto.removephotobackground.gallerywithflicker.adapters.PhotoGridAdapter;
import com.vm.cutpastephoto.removephotobackground.gallerywithflicker.listeners.OnFlickrPhotoSelectedListener;
import com.vm.cutpastephoto.removephotobackground.gallerywithflicker.listeners.OnImageSelectedListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Flickr photo search shown as a grid of thumbnails. A pick downloads the photo into the cache
 * and reports its local path and the address of its licence. The REST address is a setting, the
 * system property "flickr.endpoint", whose default is Flickr's public REST endpoint.
 */
public class FlickrFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * When true in the arguments, onCreateView runs the top-background query string unless another
     * search is already pending.
     */
    public static final String ARG_TOP_BACKGROUNDS = "topBackgrounds";
    private static final String DEFAULT_ENDPOINT = "https://api.flickr.com/services/rest/";

    /**
     * Set by newInstance, or in onAttach from the host when null.
     */
    private OnFlickrPhotoSelectedListener listener;
    private PhotoGridAdapter adapter;
    /**
     * Same index as the grid position; rebuilt together with licences after each search.
     */
    private final List<String> photoUrls = new ArrayList<String>();
    private final List<String> licences = new ArrayList<String>();
    /**
     * The query to run once the view and adapter exist.
     */
    private String pendingQuery;

    public static FlickrFragment newInstance(OnFlickrPhotoSelectedListener listener) {
        FlickrFragment fragment = new FlickrFragment();
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // An explicit listener wins. Otherwise the host is used directly when it takes Flickr
        // picks, or wrapped when it only takes image picks.
        if (listener == null && context instanceof OnFlickrPhotoSelectedListener) {
            listener = (OnFlickrPhotoSelectedListener) context;
        } else if (listener == null && context instanceof OnImageSelectedListener) {
            listener = new OnFlickrPhotoSelectedListener() {
                @Override
                public void onPhotoSelected(String imagePath, String imageLicence) {
                    ((OnImageSelectedListener) context).onImageSelected(imagePath, imageLicence, false);
                }
            };
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GridView grid = (GridView) inflater.inflate(R.layout.fragment_grid, container, false);
        adapter = new PhotoGridAdapter(getContext());
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(this);
        // A query given through search before the view was built wins over the top-background
        // query.
        if (pendingQuery == null && getArguments() != null && getArguments().getBoolean(ARG_TOP_BACKGROUNDS)) {
            pendingQuery = getString(R.string.__gallery_top_background_query);
        }
        if (pendingQuery != null) {
            search(pendingQuery);
        }
        return grid;
    }

    /**
     * Runs a photo search; the grid shows what it finds, and stays empty when it fails.
     */
    public void search(final String query) {
        // No adapter means no view yet, so the query is kept for onCreateView; a later call
        // replaces an earlier pending one.
        if (adapter == null) {
            pendingQuery = query;
            return;
        }
        // Cleared so that building the view again does not repeat this search.
        pendingQuery = null;
        // The system property is read on each search, so changing it affects the next search.
        final String address = buildSearchUrl(System.getProperty("flickr.endpoint", DEFAULT_ENDPOINT),
                getString(R.string.flickr_api_key), query);
        // Read before the task starts, so the background code uses only local values.
        final String[] licenceUrls = getResources().getStringArray(R.array.flickr_licences);
        new AsyncTask<Void, Void, List<String[]>>() {
            @Override
            protected List<String[]> doInBackground(Void... params) {
                List<String[]> found = new ArrayList<String[]>();
                try {
                    // Reads the body as UTF-8 JSON and expects photos.photo to be an array. Any
                    // failure ends the loop, and the photos already parsed are kept.
                    JSONArray photos = new JSONObject(new String(download(address), "UTF-8"))
                            .getJSONObject("photos").getJSONArray("photo");
                    for (int i = 0; i < photos.length(); i++) {
                        JSONObject photo = photos.getJSONObject(i);
                        // A missing licence counts as 0, and a value past the end of the array
                        // also falls back to entry 0.
                        int licence = photo.optInt("license", 0);
                        // A missing url_m throws and ends parsing, while a missing title becomes
                        // an empty string.
                        found.add(new String[]{photo.getString("url_m"), photo.optString("title"),
                                licenceUrls[licence < licenceUrls.length ? licence : 0]});
                    }
                } catch (Exception e) {
                    Log.v("KM", "Flickr search failed", e);
                }
                return found;
            }

            @Override
            protected void onPostExecute(List<String[]> found) {
                // Both lists are cleared and refilled together so grid positions keep matching;
                // the adapter copies them.
                photoUrls.clear();
                licences.clear();
                List<String> titles = new ArrayList<String>();
                for (String[] photo : found) {
                    photoUrls.add(photo[0]);
                    titles.add(photo[1]);
                    licences.add(photo[2]);
                }
                adapter.setItems(photoUrls, titles);
            }
        }.execute();
    }

    static String buildSearchUrl(String endpoint, String apiKey, String query) {
        // appendQueryParameter encodes each value, so spaces in the query are safe. extras asks
        // for the url_m and license fields read above, per_page caps results at 30, and
        // nojsoncallback=1 makes the response plain JSON instead of wrapped in a callback.
        return Uri.parse(endpoint).buildUpon()
                .appendQueryParameter("method", "flickr.photos.search")
                .appendQueryParameter("api_key", apiKey)
                .appendQueryParameter("text", query)
                .appendQueryParameter("license", "1,2,3,4,5,6,7,9,10")
                .appendQueryParameter("extras", "url_m,license")
                .appendQueryParameter("per_page", "30")
                .appendQueryParameter("format", "json")
                .appendQueryParameter("nojsoncallback", "1")
                .build().toString();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        final String url = photoUrls.get(position);
        final String licence = licences.get(position);
        // Named after the photo's last path segment, so picking the same photo again overwrites
        // the same cache file.
        final File target = new File(getContext().getCacheDir(), "flickr_" + Uri.parse(url).getLastPathSegment());
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    FileOutputStream out = new FileOutputStream(target);
                    // The whole photo is held in memory before it is written out.
                    out.write(download(url));
                    out.close();
                    return true;
                } catch (Exception e) {
                    Log.v("KM", "Flickr photo download failed", e);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean saved) {
                // Success needs a listener. A failure shows a message only while the fragment is
                // still attached.
                if (saved) {
                    listener.onPhotoSelected(target.getPath(), licence);
                } else if (getContext() != null) {
                    Toast.makeText(getContext(), R.string.unable_to_load, Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Both timeouts are 15 seconds. Any status other than 200 throws with its code, and the body
     * is read in 8 KB chunks into memory. The finally block disconnects on every path, including
     * the error ones.
     */
    static byte[] download(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
