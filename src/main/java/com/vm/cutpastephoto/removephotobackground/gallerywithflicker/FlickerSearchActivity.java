/*
 * Hosts a topic-list fragment and a photo-search fragment, and returns the photo the user picks to
 * whatever activity started it. A query comes from the edit text, sent by the search icon or the
 * Enter key, or from one of the nine topic callbacks. Each query is stored in currentQuery and
 * passed to flickrFragment.search. When a photo is reported through onPhotoSelected, its path and
 * any licence go back as a RESULT_OK result and the activity finishes. flickrFragment must refer
 * to the fragment that is actually attached, so onCreate swaps it for the restored instance after
 * recreation.
 */
package com.vm.cutpastephoto.removephotobackground.gallerywithflicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.vm.cutpastephoto.removephotobackground.R;
import com.vm.cutpastephoto.removephotobackground.gallerywithflicker.fragments.FlickrFragment;
import com.vm.cutpastephoto.removephotobackground.gallerywithflicker.fragments.TopSearchFragment;
import com.vm.cutpastephoto.removephotobackground.gallerywithflicker.listeners.OnFlickrPhotoSelectedListener;

public class FlickerSearchActivity extends AppCompatActivity implements TopSearchFragment.OnTopSearchListener, OnFlickrPhotoSelectedListener {


    /**
     * The fragment every query is sent to. It is assigned in onCreate before any listener can
     * fire, so search calls never see it unset.
     */
    private FlickrFragment flickrFragment;
    /**
     * Last query sent to flickrFragment, whether typed or picked from a topic. It is only written
     * in this class.
     */
    private String currentQuery;
    private EditText searchText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flickr);
        // A new instance is built on every onCreate and given this activity. It is only placed in
        // the layout when there is no saved state.
        flickrFragment = FlickrFragment.newInstance(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarflickrsearch);
        setSupportActionBar(toolbar);
        // getSupportActionBar is available here because the toolbar was just installed as the
        // action bar. The up arrow is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // After recreation the fragment manager restores both fragments; search goes to the restored one.
        if (savedInstanceState == null) {
            setupFragments();
        } else {
            // The lookup goes by container id rather than tag, because setupFragments attached
            // this fragment with replace and no tag.
            flickrFragment = (FlickrFragment) getSupportFragmentManager().findFragmentById(R.id.flickrFragmentContainer);
        }
        searchText = (EditText) findViewById(R.id.edittext_search);
        ImageView searchButton = (ImageView) findViewById(R.id.imageview_search);

        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard(FlickerSearchActivity.this);
                // The text is taken as typed, with no trimming or emptiness check, so an empty box
                // sends an empty query.
                currentQuery = searchText.getText().toString();
                flickrFragment.search(currentQuery);
            }

        });
        searchText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down half of Enter is acted on, so one press runs one search
                // instead of two.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    hideKeyboard(FlickerSearchActivity.this);
                    currentQuery = searchText.getText().toString();
                    flickrFragment.search(currentQuery);
                }
                // Returning false leaves the key event unconsumed, so the EditText still handles
                // it normally.
                return false;
            }
        });
    }

    /**
     * Static so any activity can close its soft keyboard. The window token comes from the focused
     * view, so nothing is hidden when no view holds focus.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Check if no view has focus:
        View currentFocusedView = activity.getCurrentFocus();
        if (currentFocusedView != null) {
            inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
        }
    }

    private void setupFragments() {
        TopSearchFragment topSearchFragment = new TopSearchFragment();


        // The topic list is added with a fade and the tag topsearch, in its own transaction
        // committed before the search fragment's.
        addFragment(R.id.flickrTopSearchFragmentContainer, topSearchFragment, "topsearch");

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Uses replace rather than add, so any fragment already in the container is removed first.
        transaction.replace(R.id.flickrFragmentContainer, flickrFragment);
        transaction.commit();
    }

    private void addFragment(int containerId, Fragment fragment, String tag) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Custom animations apply only to operations added after them, so this call must come
        // before add.
        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        fragmentTransaction.add(containerId, fragment, tag);
        fragmentTransaction.commit();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The up arrow behaves like Back, and the item is still passed on to super afterwards.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Pass the image chosen from picker back to the parent Activity
     *
     * @param imagePath the path string representing a image (either on device or from Flickr)
     * @param imageLicence the licence of the image, if any
     */

    @Override
    public void onPhotoSelected(String imagePath, String imageLicence) {

        // The keys path and licence match those GalleryTabsPagerActivity reads under
        // searchRequestCode.
        Intent intent = new Intent();
        intent.putExtra("path", imagePath);
        // The licence extra is omitted when null, so the receiver's getStringExtra returns null
        // either way.
        if (imageLicence != null)
            intent.putExtra("licence", imageLicence);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onFirstTopicSelected(String searchQuery) {
        // Each of the nine topic callbacks does the same thing: record the query and run it in the
        // search fragment.
        currentQuery = searchQuery;
        flickrFragment.search(currentQuery);
    }

    @Override
    public void onSecondTopicSelected(String searchQuery) {
        currentQuery = searchQuery;
        flickrFragment.search(currentQuery);
    }


    @Override
    public void onThirdTopicSelected(String searchQuery) {
        currentQuery = searchQuery;
        flickrFragment.search(currentQuery);
    }

    @Override
    public void onFourthTopicSelected(String searchQuery) {
        currentQuery = searchQuery;
        flickrFragment.search(currentQuery);
    }


    @Override
    public void onFifthTopicSelected(String searchQuery) {
        currentQuery = searchQuery;
        flickrFragment.search(currentQuery);
    }


    @Override
    public void onSixthTopicSelected(String searchQuery) {
        currentQuery = searchQuery;
        flickrFragment.search(currentQuery);
    }

    @Override
    public void onSeventhTopicSelected(String searchQuery) {
        currentQuery = searchQuery;
        flickrFragment.search(currentQuery);
    }

    @Override
    public void onEighthTopicSelected(String searchQuery) {
        currentQuery = searchQuery;
        flickrFragment.search(currentQuery);
    }

    @Override
    public void onNinthTopicSelected(String searchQuery) {
        currentQuery = searchQuery;
        flickrFragment.search(currentQuery);
    }
}
