/*
 * Robolectric tests for GalleryTabsPagerActivity and FlickerSearchActivity. They cover the
 * gallery-only cut picker and its folder walk, the Flickr backgrounds tab in paste mode, the
 * permission-denied path, an ACTION_GET_CONTENT request that runs through the cut screen, text and
 * topic search, and a search that fails. setUp writes two visible photos in different folders plus
 * one under a folder holding .nomedia. It also starts FlickrStandInServer and points the
 * flickr.endpoint property at it. tearDown stops the server and clears the property.
 */
package com.vm.cutpastephoto.removephotobackground.gallerywithflicker;

import static com.vm.cutpastephoto.removephotobackground.TestSupport.app;
import static com.vm.cutpastephoto.removephotobackground.TestSupport.nextStarted;
import static com.vm.cutpastephoto.removephotobackground.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.vm.cutpastephoto.removephotobackground.R;
import com.vm.cutpastephoto.removephotobackground.TestSupport;
import com.vm.cutpastephoto.removephotobackground.cut.CutPhotoScreen;
import com.vm.cutpastephoto.removephotobackground.gallerywithflicker.fragments.FlickrFragment;
import com.vm.cutpastephoto.removephotobackground.gallerywithflicker.fragments.GalleryFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import standin.FlickrStandInServer;

@RunWith(RobolectricTestRunner.class)
public class PickerTest {
    private FlickrStandInServer flickr;
    private File older, newer;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        flickr = new FlickrStandInServer();
        flickr.start();
        System.setProperty("flickr.endpoint", flickr.getEndpoint());
        File storage = Environment.getExternalStorageDirectory();
        older = TestSupport.makePhoto(new File(storage, "DCIM/Camera/older.png"), 30, 20, Color.BLUE);
        // Backdating by 100 seconds makes the older photo sort after the newer one.
        older.setLastModified(System.currentTimeMillis() - 100000);
        newer = TestSupport.makePhoto(new File(storage, "Pictures/newer.png"), 30, 20, Color.GREEN);
        // This photo sits next to a .nomedia file, and the grid counts of 2 show that it is left
        // out.
        TestSupport.makePhoto(new File(storage, "dexati/ads/hidden.png"), 10, 10, Color.RED);
        new File(storage, "dexati/ads/.nomedia").createNewFile();
    }

    @After
    public void tearDown() {
        flickr.stop();
        System.clearProperty("flickr.endpoint");
    }

    private static GalleryTabsPagerActivity picker(Intent intent) {
        // The caller's intent is reused, so its extras and action decide the picker's mode.
        intent.setClass(app(), GalleryTabsPagerActivity.class);
        return Robolectric.buildActivity(GalleryTabsPagerActivity.class, intent).setup().get();
    }

    private static GridView grid(Fragment fragment) {
        // Each picker fragment's root view is its GridView.
        return (GridView) fragment.getView();
    }

    private static void waitForCount(final GridView grid, final int count) throws Exception {
        waitFor(() -> grid.getAdapter().getCount() == count);
    }

    @Test
    public void cutPickerShowsTheGalleryOnlyAndWalksItsFolders() throws Exception {
        TestSupport.grantStorage();
        GalleryTabsPagerActivity activity = picker(new Intent().putExtra("isCutSelected", true));
        assertEquals(View.GONE, activity.findViewById(R.id.tabs).getVisibility());
        // In cut mode the tabs are hidden and the pager holds only one page.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewpagerForGalleryTab)).getAdapter().getCount());
        GalleryFragment gallery = GalleryFragment.getInstance();
        GridView grid = grid(gallery);
        waitForCount(grid, 2);
        assertEquals(newer.getPath(), grid.getAdapter().getItem(0));
        grid.performItemClick(null, 1, 1);
        assertEquals(older.getPath(), grid.getAdapter().getItem(0));
        assertFalse(gallery.canGoBack());
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(null, 1, 1);
        // The back press goes to the folder walk rather than finishing the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(newer.getPath(), grid.getAdapter().getItem(0));
        assertTrue(gallery.canGoBack());
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 0, 0);
        // After the two clicks on position 0, the picker has returned RESULT_OK with the newer
        // photo's path.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(newer.getPath(), shadowOf(activity).getResultIntent().getStringExtra("path"));
    }

    @Test
    public void pastePickerAddsTopBackgroundsFromFlickr() throws Exception {
        TestSupport.grantStorage();
        GalleryTabsPagerActivity activity = picker(new Intent().putExtra("isCutSelected", false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabs).getVisibility());
        // Fragment index 1 is the backgrounds tab, and its first query to the server is
        // "background".
        FlickrFragment backgrounds = (FlickrFragment) activity.getSupportFragmentManager().getFragments().get(1);
        GridView grid = grid(backgrounds);
        waitForCount(grid, 3);
        assertEquals("background", flickr.getQueries().get(0));
        grid.performItemClick(null, 0, 0);
        waitFor(() -> shadowOf(activity).getResultIntent() != null);
        Intent result = shadowOf(activity).getResultIntent();
        // The result path points to a non-empty local file, so the picked image was downloaded
        // before the result was set.
        assertTrue(new File(result.getStringExtra("path")).length() > 0);
        assertEquals("https://creativecommons.org/licenses/by/2.0/", result.getStringExtra("licence"));
    }

    @Test
    public void withoutPermissionAsksThenPointsToSettings() {
        // No grantStorage call here, so setup asks for permission with request code 124.
        GalleryTabsPagerActivity activity = picker(new Intent());
        assertEquals(124, shadowOf(activity).getLastRequestedPermission().requestCode);
        // -1 is PackageManager.PERMISSION_DENIED, which makes the screen show the go-to-settings
        // text.
        activity.onRequestPermissionsResult(124, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[]{-1});
        TestSupport.idle();
        TestSupport.findText(activity.getWindow().getDecorView(), activity.getString(R.string.goToPermissionSetting)).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void imagePickForAnotherAppHandsBackTheCut() throws Exception {
        TestSupport.grantStorage();
        // An ACTION_GET_CONTENT request for images sends the picked photo to CutPhotoScreen with
        // result_return set, instead of returning the photo itself.
        GalleryTabsPagerActivity activity = picker(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
        GridView grid = grid(GalleryFragment.getInstance());
        waitForCount(grid, 2);
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 0, 0);
        Intent cut = nextStarted(activity, CutPhotoScreen.class);
        assertTrue(cut.getBooleanExtra("result_return", false));
        assertEquals(newer.getPath(), cut.getStringExtra("url"));
        // CutPhotoScreen is not run; a file in the cut folder is written, and its path is
        // delivered as that screen's result.
        File cutFile = TestSupport.makePhoto(TestSupport.cutFile("cut_1.png"), 10, 10, Color.RED);
        shadowOf(activity).receiveResult(cut, Activity.RESULT_OK, new Intent().putExtra("path", cutFile.getPath()));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The cut goes back to the caller as a content URI rather than a file path, and the picker
        // then finishes.
        assertEquals("content", shadowOf(activity).getResultIntent().getData().getScheme());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void flickrSearchByTextAndTopicReturnsPathAndLicence() throws Exception {
        TestSupport.grantStorage();
        GalleryTabsPagerActivity picker = picker(new Intent().putExtra("isCutSelected", true));
        shadowOf(picker).clickMenuItem(R.id.action_search);
        Intent searchIntent = nextStarted(picker, FlickerSearchActivity.class);
        // After recreate, the top-search container still holds one child rather than a duplicate.
        FlickerSearchActivity search = Robolectric.buildActivity(FlickerSearchActivity.class, searchIntent).setup().recreate().get();
        assertEquals(1, ((ViewGroup) search.findViewById(R.id.flickrTopSearchFragmentContainer)).getChildCount());
        GridView grid = (GridView) search.findViewById(R.id.flickrFragmentContainer).findViewById(R.id.grid);
        ((EditText) search.findViewById(R.id.edittext_search)).setText("beach");
        search.findViewById(R.id.imageview_search).performClick();
        waitForCount(grid, 1);
        assertEquals("beach", flickr.getQueries().get(0));
        // Topics are plain text views, so the search for "sky" is started by finding one by its
        // text; queries are recorded in order.
        TestSupport.findText(search.getWindow().getDecorView(), "sky").performClick();
        waitForCount(grid, 2);
        assertEquals("sky", flickr.getQueries().get(1));
        grid.performItemClick(null, 0, 0);
        waitFor(() -> search.isFinishing());
        Intent picked = shadowOf(search).getResultIntent();
        assertEquals("https://creativecommons.org/publicdomain/zero/1.0/", picked.getStringExtra("licence"));
        // The picker passes the search screen's path and licence through unchanged.
        shadowOf(picker).receiveResult(searchIntent, Activity.RESULT_OK, picked);
        assertEquals(picked.getStringExtra("path"), shadowOf(picker).getResultIntent().getStringExtra("path"));
        assertEquals(picked.getStringExtra("licence"), shadowOf(picker).getResultIntent().getStringExtra("licence"));
    }

    @Test
    public void failedSearchLeavesTheGridEmpty() throws Exception {
        FlickerSearchActivity search = Robolectric.buildActivity(FlickerSearchActivity.class).setup().get();
        GridView grid = (GridView) search.findViewById(R.id.flickrFragmentContainer).findViewById(R.id.grid);
        ((EditText) search.findViewById(R.id.edittext_search)).setText("sky");
        search.findViewById(R.id.imageview_search).performClick();
        waitForCount(grid, 2);
        // With the server stopped, the next topic search empties the grid and leaves the screen
        // open.
        flickr.stop();
        TestSupport.findText(search.getWindow().getDecorView(), "forest").performClick();
        waitForCount(grid, 0);
        assertFalse(search.isFinishing());
        // The server is started again before tearDown calls stop.
        flickr.start();
    }
}
