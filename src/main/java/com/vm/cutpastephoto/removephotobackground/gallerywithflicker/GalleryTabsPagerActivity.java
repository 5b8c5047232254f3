/*
 * Shows an image picker in a view pager and sends the chosen image to one of several places,
 * depending on how the activity was launched. onCreate binds the billing service, may show an
 * interstitial, and checks storage permission. The pager and tabs are built only after permission
 * is granted, either at once or in onRequestPermissionsResult. Picks arrive in onImageSelected,
 * either from the pages or from the search activity's result. From there they open a purchase
 * screen, go to CutPhotoScreen, or return as the result. onActivityResult also handles purchase
 * results and the cut screen's output, using the billingService set by the connection.
 */
package com.vm.cutpastephoto.removephotobackground.gallerywithflicker;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.km.inapppurchase.InAppPurchaseOptionsActivity;
import com.km.inapppurchase.InAppPurchaseWithRewardActivity;
import com.km.inapppurchase.PurchaseManager;
import com.km.inapppurchase.RewardedAdManager;
import com.renberel.adclient.AdController;
import com.vm.cutpastephoto.removephotobackground.MainActivity;
import com.vm.cutpastephoto.removephotobackground.R;
import com.vm.cutpastephoto.removephotobackground.cut.CutPhotoScreen;
import com.vm.cutpastephoto.removephotobackground.gallerywithflicker.adapters.GalleryPagerAdapter;
import com.vm.cutpastephoto.removephotobackground.gallerywithflicker.fragments.GalleryFragment;
import com.vm.cutpastephoto.removephotobackground.gallerywithflicker.listeners.OnImageSelectedListener;
import com.vm.cutpastephoto.removephotobackground.gallerywithflicker.utils.PermissionUtils;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

public class GalleryTabsPagerActivity extends AppCompatActivity implements TabHost.OnTabChangeListener, OnImageSelectedListener {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Request codes used here: searchRequestCode for FlickerSearchActivity, permissionRequestCode
     * for storage, proRequestCode for the reward purchase screen and purchaseRequestCode for the
     * options screen. The literal 222 is used for the cut screen. The literal 2001 is handled in
     * this class but never started by it.
     */
    private final int searchRequestCode = 101;
    /**
     * Set when the caller asks for cut mode or sends an image MIME type. In cut mode the pager has
     * one page and the tabs stay hidden.
     */
    private boolean isCutSelected = false;
    /**
     * Number of pages handed to GalleryPagerAdapter: 2 for the gallery and top-background tabs, or
     * 1 in cut mode.
     */
    private int tabCount = 2;
    private final int permissionRequestCode = 124;
    /**
     * Set only for incoming intents whose type contains image/. It makes onImageSelected open the
     * cut screen instead of returning the pick at once.
     */
    private boolean fromImageIntent = false;
    /**
     * Null until onServiceConnected runs, and null again after a disconnect. onDestroy unbinds
     * only while it is non-null.
     */
    private IInAppBillingService billingService;
    private final int proRequestCode = 20004;
    private final int purchaseRequestCode = 204;

    /**
     * setup views
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_tabs_pager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // The tabs stay hidden until setupTabs decides on them, which happens only after the
        // permission check passes.
        tabLayout.setVisibility(View.GONE);
        // Binds the billing service by explicit package. The connection fills billingService
        // asynchronously, so it may still be null when a purchase result arrives.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);
        // An interstitial is shown on entry only if one is already loaded; nothing waits for one.
        if (AdController.isInterstitialReady(getApplication())) {
            AdController.showInterstitial();
        }
        // The pager is built only through this check: directly when the permission is already
        // held, or later from onRequestPermissionsResult.
        checkStoragePermission();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Reads the launching intent to choose the title and page count, then hands the count to
     * GalleryPagerAdapter before the tabs are attached.
     */
    private void setupViewPager() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar1);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        viewPager = (ViewPager) findViewById(R.id.viewpagerForGalleryTab);

        Intent intent = getIntent();
        String title = null;
        if (intent != null) {
            isCutSelected = intent.getBooleanExtra("isCutSelected", false);
            title = intent.getStringExtra("title");
            // For example, a type of image/png contains image/, which marks an image intent and
            // forces cut mode with a single page.
            if (intent.getType() != null && intent.getType().contains("image/")) {
                Log.e("Image", "Intent");
                fromImageIntent = true;
                isCutSelected = true;
            }
        }
        // Falls back to the built-in gallery title when the title extra is missing or empty.
        if (TextUtils.isEmpty(title)) {
            getSupportActionBar().setTitle(R.string.__gallery_gallery_screen_title);
        } else {
            getSupportActionBar().setTitle(title);
        }
        Log.e("AppLog", "isCutSelected: " + isCutSelected);
        // The page count must be fixed before the adapter is created; setupTabs later sets the
        // same value again.
        if (!isCutSelected)
            tabCount = 2;
        else
            tabCount = 1;


        GalleryPagerAdapter adapter = new GalleryPagerAdapter(getSupportFragmentManager(), tabCount);
        viewPager.setAdapter(adapter);
        setupTabs();

    }

    private void checkStoragePermission() {
        // Asks for WRITE_EXTERNAL_STORAGE. When a rationale is due, the request waits until the
        // user taps the snackbar action.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Snackbar.make(findViewById(R.id.root_layout_gallery_activity), R.string.permission_rationale_rw,
                        Snackbar.LENGTH_INDEFINITE).setAction(R.string.done, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityCompat.requestPermissions(GalleryTabsPagerActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                    }
                }).show();
            } else {
                // Storage permission has not been granted yet. Request it directly.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
        } else {
            setupViewPager();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case permissionRequestCode: {
                // Only the first result is checked, since only one permission is requested. An
                // empty array, which the platform gives when the request is interrupted, counts as
                // denied and leaves the pager unbuilt.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setupViewPager();
                } else {
                    Snackbar.make(findViewById(R.id.root_layout_gallery_activity), R.string.permissions_not_granted_read,
                            Snackbar.LENGTH_INDEFINITE).setAction(R.string.goToPermissionSetting, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The denied branch only offers the settings screen. The pager is not
                            // built in this branch.
                            PermissionUtils.openPermissionSettings(GalleryTabsPagerActivity.this);
                        }
                    }).show();
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * setup tab in tabLayout
     */
    private void setupTabs() {

        tabLayout.setVisibility(View.VISIBLE);

        if (!isCutSelected) {
            tabCount = 2;
            tabLayout.setVisibility(View.VISIBLE);
            // setupWithViewPager creates one tab per adapter page, so tabs 0 and 1 exist here
            // because this branch runs with a two-page adapter.
            tabLayout.setupWithViewPager(viewPager);
            tabLayout.getTabAt(0).setCustomView(createTabView(0));
            tabLayout.getTabAt(1).setCustomView(createTabView(1));
        } else {
            tabCount = 1;
            tabLayout.setVisibility(View.GONE);

        }

    }

    /**
     * set custom tab layout in each tab
     */
    public View createTabView(int tabPosition) {

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; a position other than 0 or 1 keeps the layout's default text
        // and icon.
        View tabView = inflater.inflate(R.layout.__gallery_gallery_custom_tab, null, false);

        ImageView tabIcon = (ImageView) tabView.findViewById(R.id.tab_icon);
        TextView tabText = (TextView) tabView.findViewById(R.id.tab_text);
        switch (tabPosition) {
            case 0:
                tabText.setText(getString(R.string.__gallery_tab_name_gallery));
                tabIcon.setImageResource(R.drawable.folder);
                break;
            case 1:
                tabText.setText(getString(R.string.__gallery_tab_name_top_background));
                tabIcon.setImageResource(R.drawable.topbackground);
                break;
        }
        return tabView;
    }

    /**
     * inflate the menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search item declared in this menu is handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.__gallery_menu_gallery_flickr, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * menu click event listener.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_search) {
            // The chosen photo comes back through onActivityResult under searchRequestCode.
            Intent searchIntent = new Intent(GalleryTabsPagerActivity.this, FlickerSearchActivity.class);
            startActivityForResult(searchIntent, searchRequestCode);
        }

        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Processing the imagePath chosen from Gallery or Flickr
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are split by resultCode first. Only request code 2001 has handling for results
        // that are not OK.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case searchRequestCode:
                    if (data != null) {

                        /*
                         * Receive the imagePath from Flickr. Then pass it back to parent activity
                         */
                        String imagePath = data.getStringExtra("path");

                        // Search picks go through onImageSelected with isProNeeded false, so they
                        // take the same cut-or-return path as gallery picks.
                        if (data.getStringExtra("licence") != null)
                            onImageSelected(imagePath, data.getStringExtra("licence"), false);
                        else
                            onImageSelected(imagePath, null, false);


                    } else {
                        // Sets a cancel result but does not finish, so the picker stays open.
                        setResult(RESULT_CANCELED);
                    }
                    break;
                case purchaseRequestCode:
                    if (data != null) {
                        // The key purcaseType is read as written. A missing value falls back to
                        // the monthly subscription product id.
                        String purchaseProduct = data.getStringExtra("purcaseType");
                        if (purchaseProduct == null)
                            purchaseProduct = "cutpaste.subscription.monthly01";
                        // billingService may still be null here if the service has not yet
                        // connected.
                        PurchaseManager.purchase(billingService, this, purchaseProduct);
                    }
                    break;
                case 2001:
                    if (data != null) {
                        // On success the purchase flag is set and ads are disabled before the JSON
                        // is posted. The posted JSON is the purchase data plus RESULT SUCCESS,
                        // RESPONSE_CODE and launchNumber. A payload that cannot be parsed throws
                        // JSONException, which skips all of this and is only logged.
                        int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                        data.getStringExtra("INAPP_DATA_SIGNATURE");

                        try {
                            JSONObject jo = new JSONObject(purchaseData);
                            String sku = jo.getString("productId");
                            PurchaseManager.setInAppPurchased(this, true);
                            AdController.setAdsDisabled(true);
                            jo.put("RESULT", "SUCCESS");
                            jo.put("RESPONSE_CODE", responseCode);
                            jo.put("launchNumber", MainActivity.launchCount);
                            new PurchaseManager.ServerPostTask(jo).execute();
                            Log.v("AppLog", "Success in purchasing :" + sku);
                        } catch (JSONException e) {
                            Log.v("AppLog", "Error finishing purchase", e);
                        }
                    }
                    break;
                case 222:
                    // Result of the cut screen
                    String path = data.getStringExtra("path");
                    // The cut screen returns a file path, which returnImagePath turns into a
                    // content Uri for the caller.
                    if (path != null) {
                        returnImagePath(path);
                    }
                    break;
                case proRequestCode:
                    // Only shows a toast and returns; no image is sent back from this branch.
                    Toast.makeText(this, this.getString(R.string.video_proenabled), Toast.LENGTH_LONG).show();
                    return;

            }
        } else {
            switch (requestCode) {
                case 2001:
                    try {
                        // A failed or cancelled purchase is posted with RESULT FAIL and its
                        // response code. Any exception while reading the extras is caught and
                        // logged instead of propagating.
                        Log.v("AppLog", "Second Purchase failed result :" + resultCode + ", data=" + data.getExtras());

                        JSONObject jo = new JSONObject();
                        jo.put("RESPONSE_CODE", data.getExtras().getInt("RESPONSE_CODE"));
                        jo.put("RESULT", "FAIL");
                        jo.put("launchNumber", MainActivity.launchCount);
                        new PurchaseManager.ServerPostTask(jo).execute();
                    } catch (Throwable e) {
                        Log.v("AppLog", "Error finishing purchase", e);
                    }
                    break;
            }

        }
    }

    /**
     * Unlike the direct return in onImageSelected, the image goes back as the intent's data Uri
     * rather than a path extra, and that Uri may be null.
     */
    private void returnImagePath(String path) {
        Intent intent = new Intent();
        intent.setData(getImageUri(this, new File(path)));
        setResult(RESULT_OK, intent);
        if (AdController.isInterstitialReady(getApplication())) {
            AdController.showInterstitial();
        }
        finish();
    }

    /**
     * Finds the file's media store row by absolute path; for example, a row with _ID 57 yields
     * EXTERNAL_CONTENT_URI with /57 appended. If no row matches but the file exists, it inserts a
     * new row and copies the bytes in. Otherwise it returns null.
     */
    public static Uri getImageUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{filePath}, null);
        Uri uri = null;
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
        } else if (imageFile.exists()) {
            // The media store takes no _data from apps since Android 10: the file's bytes are copied in.
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, imageFile.getName());
            // The MIME type is always image/png, whatever format the file holds.
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            try {
                // Any failure while copying is logged, and the inserted Uri is still returned.
                OutputStream out = context.getContentResolver().openOutputStream(uri);
                out.write(Files.readAllBytes(imageFile.toPath()));
                out.close();
            } catch (Exception e) {
                Log.v("AppLog", "Error copying the cut to the media store", e);
            }
        }
        // Closed after both branches, since the cursor stays open through the insert path as well.
        if (cursor != null) {
            cursor.close();
        }

        return uri;
    }

    @Override
    public void onTabChanged(String tabId) {

    }

    /**
     * Handles an image chosen from the gallery or from Flickr
     *
     * @param imagePath represent the imagePath on device chosen from picker
     * @param imageLicence the licence of the image, if any
     * @param isProNeeded whether the image needs the pro version
     */
    @Override
    public void onImageSelected(String imagePath, String imageLicence, boolean isProNeeded) {
        // Pro images never produce a result directly. The reward-ad screen is used only when
        // PurchaseManager allows a reward and an ad is loaded; otherwise the purchase options
        // screen opens.
        if (isProNeeded) {
            if (PurchaseManager.shouldShowRewardAd(this) &&
                    RewardedAdManager.getInstance(this).isAdLoaded()) {
                Intent proIntent = new Intent(this, InAppPurchaseWithRewardActivity.class);
                startActivityForResult(proIntent, proRequestCode);
            } else {
                Intent proIntent = new Intent(this, InAppPurchaseOptionsActivity.class);
                startActivityForResult(proIntent, purchaseRequestCode);
            }
            return;
        }
        // For image-intent launches, the pick goes to CutPhotoScreen and this activity waits for
        // request 222. Ordinary launches return the path and licence at once.
        if (fromImageIntent) {
            if (imagePath != null) {
                Intent cutIntent = new Intent(this, CutPhotoScreen.class);
                // The cut screen receives the path under url with result_return and iscut set. Its
                // output comes back in onActivityResult under 222.
                cutIntent.putExtra("result_return", true);
                cutIntent.putExtra("iscut", true);
                cutIntent.putExtra("url", imagePath);
                startActivityForResult(cutIntent, 222);
            } else {
                if (AdController.isInterstitialReady(getApplication())) {
                    AdController.showInterstitial();
                }
                // A null path sets a cancel result but leaves this activity open.
                setResult(RESULT_CANCELED);
            }

        } else {
            Intent intent = new Intent();
            // Uses the same path and licence keys as FlickerSearchActivity's result.
            intent.putExtra("path", imagePath);
            if (imageLicence != null)
                intent.putExtra("licence", imageLicence);
            setResult(RESULT_OK, intent);
            if (AdController.isInterstitialReady(getApplication())) {
                AdController.showInterstitial();
            }
            finish();
        }

    }

    @Override
    public void onBackPressed() {
        // When a gallery fragment instance exists, Back leaves the activity only if canGoBack
        // returns true; otherwise the press is consumed here. With no instance, Back always
        // leaves.
        GalleryFragment fragment = GalleryFragment.getInstance();
        if (fragment != null) {
            if (fragment.canGoBack()) {
                if (AdController.isInterstitialReady(getApplication())) {
                    AdController.showInterstitial();
                }
                super.onBackPressed();
            }
        } else {
            if (AdController.isInterstitialReady(getApplication())) {
                AdController.showInterstitial();
            }
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Guarded by billingService, which is non-null only between connect and disconnect.
        if (billingService != null) {
            unbindService(billingConnection);
        }
        super.onDestroy();
    }

    /**
     * Keeps billingService in step with the binding: it is set from the binder on connect and
     * cleared on disconnect.
     */
    ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
        }
    };
}
