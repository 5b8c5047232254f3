/*
 * Serves as the app's home screen. Feature buttons and incoming intent actions pass through a
 * storage-permission gate in runActionForCode, which opens the cut, paste, refine, mirror,
 * collage, more-tools or creations screens. If the permission is not yet granted, the action
 * resumes in onRequestPermissionsResult. The cut and paste paths first set the flags isCutFlow,
 * isCollage and isCutSelected, then open a gallery with request code 200. onActivityResult reads
 * those flags back to decide where the picked image goes. Alongside this, the activity binds the
 * in-app billing service, chooses between pro and ad-supported mode on every onCreate, and reports
 * purchase results. On each resume it refreshes the buttons' selected states from the contents of
 * the cut and creations folders.
 */
package com.vm.cutpastephoto.removephotobackground;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.km.inapppurchase.InAppPurchaseOptionsActivity;
import com.km.inapppurchase.PurchaseManager;
import com.km.inapppurchase.RewardCallback;
import com.km.inapppurchase.RewardedAdManager;
import com.renberel.adclient.AdController;
import com.vm.cutpastephoto.removephotobackground.util.AppStorage;
import com.vm.cutpastephoto.removephotobackground.advanceedit.CutPhotoListViewerScreen;
import com.vm.cutpastephoto.removephotobackground.createcollage.CreateCollageScreen;
import com.vm.cutpastephoto.removephotobackground.cut.CutPhotoScreen;
import com.vm.cutpastephoto.removephotobackground.gallerywithflicker.GalleryTabsPagerActivity;
import com.vm.cutpastephoto.removephotobackground.paste.PasteActivity;
import com.vm.cutpastephoto.removephotobackground.smartblend.SmartBlendScreen;
import com.vm.cutpastephoto.removephotobackground.utility.ColorPrefs;
import com.vm.cutpastephoto.removephotobackground.gallerywithflicker.utils.PermissionUtils;
import com.vm.cutpastephoto.removephotobackground.yourcreation.YourCreationListScreen;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, Animation.AnimationListener {
    /**
     * Set by openCutGallery or startPasteFlow just before the gallery opens with request code 200.
     * It is read back with isCutFlow in onActivityResult and forwarded as the iscollage extra.
     */
    private boolean isCollage;
    /**
     * Null until serviceConnection's onServiceConnected runs, and null again after a disconnect.
     * Purchase calls and CheckSubscriptionTask read whatever it holds at that moment.
     */
    private IInAppBillingService billingService;
    FloatingActionButton cutPhotoFab;
    FloatingActionButton advanceEditFab;
    FloatingActionButton createCollageFab;
    FloatingActionButton pastePhotoFab;
    FloatingActionButton moreToolsFab;
    FloatingActionButton yourCreationFab;
    FloatingActionButton settingFab;
    FloatingActionButton replicateMirrorFab;
    private FloatingActionButton goProFab;
    private Button goProButton;
    private LinearLayout bottomAdLayout;
    /**
     * True on the cut path and false on the paste path. onActivityResult uses it to choose
     * CutPhotoScreen or PasteActivity and also passes it on as the iscut extra.
     */
    private boolean isCutFlow;
    private boolean isCutSelected;
    /**
     * Chooses the refine or mirror variant of action 124. It must be set before
     * runActionForCode(124), because the value is read either at once or later in
     * onRequestPermissionsResult, once the user answers the dialog.
     */
    private boolean isRefineCut;
    /**
     * Written on a background thread by checkFolders and then read on the main thread by
     * updateFabStates after the task finishes.
     */
    private boolean hasNoCutFiles;
    private boolean hasNoCreations;
    /**
     * Set only by startPasteFlow and sent to the gallery as the titleKey extra.
     */
    private String pasteTitle;
    /**
     * Static, so other screens can read it without a reference to this activity. It is set only on
     * the non-pro branch of onCreate, from PurchaseManager.shouldShowRewardAd.
     */
    public static boolean isPurchased = false;
    boolean isProUser;
    /**
     * Static copy of the persisted launch count. It is refreshed on each non-pro onCreate and
     * attached as launchNumber to the purchase reports in onActivityResult.
     */
    public static int launchCount = 0;
    /**
     * Request code for the purchase-options screen, opened from onCreate and from the go-pro FAB.
     * Its result becomes a billing purchase call in onActivityResult.
     */
    private final int purchaseRequestCode = 104;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_content_main_3);
        // Views must be bound first, because the quick-start actions below and the pro branch both
        // touch the buttons and the ad layout.
        bindViews();
        // These intent actions reuse the buttons' action codes, so they pass through the same
        // permission gate and routing as a tap.
        if ("com.vm.cutpastephoto.removephotobackground.util.QUICKSTARTCUT".equals(getIntent().getAction())) {
            runActionForCode(128);
        } else if ("com.vm.cutpastephoto.removephotobackground.util.QUICKSTARTREFINECUT".equals(getIntent().getAction())) {
            // Same as the advance-edit button: this selects the refine variant of action 124
            // before it runs.
            isRefineCut = true;
            runActionForCode(124);
        } else if ("com.vm.cutpastephoto.removephotobackground.util.QUICKSTARTPASTE".equals(getIntent().getAction())) {
            runActionForCode(126);
        }
        // Binding completes asynchronously, so billingService is still null when this method
        // returns and only gets set in onServiceConnected.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        // Read fresh from PurchaseManager on every onCreate. That is why restarting this activity
        // after a purchase switches the screen into pro mode.
        isProUser = PurchaseManager.isInAppPurchased(this);
        if (isProUser) {
            AdController.initAdsWithActivity(this, getApplication(), true);
            goProFab.setVisibility(View.GONE);
            goProButton.setVisibility(View.GONE);
            bottomAdLayout.setVisibility(View.GONE);
            // The check is posted 3000 ms later rather than run now. CheckSubscriptionTask reads
            // billingService, which the binding above only sets once it connects.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    new CheckSubscriptionTask().execute();
                }
            }, 3000L);
        } else {
            AdController.initAds(getApplication());
            // For non-pro users this static flag decides whether the rewarded-ad manager is
            // initialised.
            isPurchased = PurchaseManager.shouldShowRewardAd(this);
            if (isPurchased) {
                RewardedAdManager.initialize(this, true);
            }
            // The increment saves the new count, and the next line reads it back into the static
            // field. Each non-pro creation of this activity adds one.
            incrementLaunchCount();
            launchCount = ColorPrefs.getLaunchCount(this);
            // Every third launch opens the purchase options. For example, counts 3, 6 and 9 open
            // it, while 4 and 5 do not. The answer returns to onActivityResult under
            // purchaseRequestCode.
            if (launchCount % 3 == 0) {
                Intent purchaseIntent = new Intent(this, InAppPurchaseOptionsActivity.class);
                startActivityForResult(purchaseIntent, purchaseRequestCode);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The back press goes to the end wall only when one can be shown and the user is not pro.
        // Otherwise the default behaviour finishes the activity.
        if (AdController.canShowEndWall(getApplication()) && !isProUser) {
            AdController.showEndWall(this);
        } else {
            super.onBackPressed();
        }
    }

    // The action code doubles as the storage permission request code.
    private void runActionForCode(final int requestCode) {
        // With the permission granted the action runs at once. Codes: 126 paste, 128 cut, 124
        // refine or mirror, 300 collage, 301 more tools, 125 your creations. Any other code does
        // nothing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 126:
                    startPasteFlow();
                    break;
                case 128:
                    openCutGallery();
                    break;
                case 124:
                    // Both variants of 124 list saved cut photos. With no files in the cut folder,
                    // StartScreen is shown instead of the list viewer.
                    if (isCutFolderEmpty()) {
                        startActivity(new Intent(this, StartScreen.class));
                    } else {
                        // The mirror variant adds isMirror=true and the mirror title. The refine
                        // variant sends only its own title and leaves out isMirror.
                        if (!isRefineCut) {
                            Intent intent = new Intent();
                            intent.putExtra("isMirror", true);
                            intent.putExtra("title", getString(R.string.title_mirror));
                            intent.setClass(this, CutPhotoListViewerScreen.class);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent();
                            intent.setClass(this, CutPhotoListViewerScreen.class);
                            intent.putExtra("title", getString(R.string.title_cut_photo_refine));
                            startActivity(intent);
                        }
                    }
                    break;
                case 300:
                    Intent createCollageIntent = new Intent(this, CreateCollageScreen.class);
                    startActivity(createCollageIntent);
                    break;
                case 301:
                    Intent moretools = new Intent();
                    moretools.setClass(this, MoreToolsActivity.class);
                    startActivity(moretools);
                    break;
                case 125:
                    openCreationList();
                    break;

                default:
                    break;
            }
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Snackbar.make(findViewById(R.id.activity_main_parent), R.string.permission_rationale_rw, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.done, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    requestCode);
                        }
                    })
                    .show();
        } else {
            // Asked directly when no rationale is due. The answer arrives in
            // onRequestPermissionsResult with requestCode unchanged.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }

    /**
     * Prepares the cut path. The flags must be set before the gallery returns, because
     * onActivityResult reads isCutFlow=true and opens CutPhotoScreen with the picked path.
     */
    private void openCutGallery() {
        Intent galleryIntent = new Intent(this, GalleryTabsPagerActivity.class);
        galleryIntent.putExtra("isCutSelected", true);
        galleryIntent.putExtra("title", getString(R.string.title_choose_photo_to_cut));
        isCutFlow = true;
        isCollage = false;
        isCutSelected = true;
        startActivityForResult(galleryIntent, 200);
    }

    /**
     * Paste works from saved cut photos, so an empty cut folder shows StartScreen. Otherwise the
     * flags are cleared so the gallery result under code 200 goes to PasteActivity.
     */
    private void startPasteFlow() {
        if (isCutFolderEmpty()) {
            Intent intent = new Intent(this, StartScreen.class);
            startActivity(intent);
        } else {
            isCutFlow = false;
            isCollage = false;
            isCutSelected = false;
            pasteTitle = getString(R.string.paste_title);
            openPasteGallery();
        }
    }

    /**
     * The same pattern for creations: StartScreen2 when the creations folder is empty, the list
     * screen otherwise.
     */
    private void openCreationList() {
        if (isCreationFolderEmpty()) {
            Intent intent = new Intent(this, StartScreen2.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, YourCreationListScreen.class);
            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each case matches a code passed by runActionForCode and resumes that action on a grant.
        // On denial, most cases stay silent, while 123 and 124 show a Snackbar whose action opens
        // the app's permission settings.
        switch (requestCode) {
            case 123: {
                // grantResults may be empty when the request is interrupted, so its length is
                // checked before index 0 is read.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Snackbar.make(findViewById(R.id.activity_main_parent), R.string.permision_available_rw, Snackbar.LENGTH_SHORT).show();
                } else {
                    Snackbar.make(findViewById(R.id.activity_main_parent), R.string.permissions_not_granted_rw, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.goToPermissionSetting, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    PermissionUtils.openPermissionSettings(MainActivity.this);
                                }
                            })
                            .show();
                }
                // This return skips the super call at the end, which every other case reaches
                // through break.
                return;
            }
            case 126: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startPasteFlow();
                }
                break;
            }
            case 128: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCutGallery();
                }
                break;
            }
            case 124: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // This repeats the inline folder test and routing of action 124 in
                    // runActionForCode. A change to one needs the same change in the other.
                    File file = new File(AppStorage.cutPhotoFolderPath);
                    if (file.exists() && file.listFiles().length > 0) {
                        if (!isRefineCut) {
                            Intent intent = new Intent();
                            intent.putExtra("isMirror", true);
                            intent.putExtra("title", getString(R.string.title_mirror));
                            intent.setClass(this, CutPhotoListViewerScreen.class);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent();
                            intent.setClass(this, CutPhotoListViewerScreen.class);
                            intent.putExtra("title", getString(R.string.title_cut_photo_refine));
                            startActivity(intent);
                        }
                    } else {
                        Intent intent = new Intent(this, StartScreen.class);
                        startActivity(intent);
                    }
                    // The granted Snackbar appears after the next screen has been started,
                    // whichever of the three screens that was.
                    Snackbar.make(findViewById(R.id.activity_main_parent), R.string.permision_available_rw, Snackbar.LENGTH_SHORT).show();

                } else {
                    Snackbar.make(findViewById(R.id.activity_main_parent), R.string.permissions_not_granted_rw, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.goToPermissionSetting, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    PermissionUtils.openPermissionSettings(MainActivity.this);
                                }
                            })
                            .show();
                }
                break;
            }
            case 300: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent createCollageIntent = new Intent(this, CreateCollageScreen.class);
                    startActivity(createCollageIntent);
                }
                break;
            }
            case 301: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent moretools = new Intent();
                    moretools.setClass(this, MoreToolsActivity.class);
                    startActivity(moretools);
                }
                break;
            }
            case 125: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCreationList();
                }
                break;
            }
            default:
                break;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Caches every button and makes this activity the click listener, so onClick dispatches by
     * view id. The same colour state list tints the seven feature buttons whose selected state
     * updateFabStates later sets. Settings and the go-pro controls are left untinted.
     */
    private void bindViews() {
        cutPhotoFab = (FloatingActionButton) findViewById(R.id.btn_cut_photo);
        advanceEditFab = (FloatingActionButton) findViewById(R.id.btn_advance_edit);
        createCollageFab = (FloatingActionButton) findViewById(R.id.btn_create_collage);
        pastePhotoFab = (FloatingActionButton) findViewById(R.id.btn_paste_photo);
        moreToolsFab = (FloatingActionButton) findViewById(R.id.moretools);
        yourCreationFab = (FloatingActionButton) findViewById(R.id.btn_your_creation);
        settingFab = (FloatingActionButton) findViewById(R.id.btn_setting);
        replicateMirrorFab = (FloatingActionButton) findViewById(R.id.btn_replicate_mirror);
        goProFab = (FloatingActionButton) findViewById(R.id.fab_enable_go_pro);
        goProButton = (Button) findViewById(R.id.button_go_pro);
        bottomAdLayout = (LinearLayout) findViewById(R.id.adViewBottom);

        cutPhotoFab.setOnClickListener(this);
        advanceEditFab.setOnClickListener(this);
        createCollageFab.setOnClickListener(this);
        pastePhotoFab.setOnClickListener(this);
        moreToolsFab.setOnClickListener(this);
        yourCreationFab.setOnClickListener(this);
        settingFab.setOnClickListener(this);
        replicateMirrorFab.setOnClickListener(this);
        goProFab.setOnClickListener(this);
        goProButton.setOnClickListener(this);

        cutPhotoFab.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.selectable_fab_colorlist_home));
        advanceEditFab.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.selectable_fab_colorlist_home));
        createCollageFab.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.selectable_fab_colorlist_home));
        pastePhotoFab.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.selectable_fab_colorlist_home));
        moreToolsFab.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.selectable_fab_colorlist_home));
        replicateMirrorFab.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.selectable_fab_colorlist_home));
        yourCreationFab.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.selectable_fab_colorlist_home));
    }

    @Override
    public void onClick(View v) {
        // Feature buttons go through runActionForCode and so are gated by the storage permission.
        // Settings and the purchase buttons act directly.
        switch (v.getId()) {
            case R.id.btn_setting:
                Intent intent = new Intent(this, SettingScreen.class);
                startActivity(intent);
                break;
            case R.id.fab_enable_go_pro:
                Intent purchaseIntent = new Intent(this, InAppPurchaseOptionsActivity.class);
                startActivityForResult(purchaseIntent, purchaseRequestCode);
                break;
            case R.id.btn_cut_photo:
                runActionForCode(128);
                break;
            case R.id.btn_advance_edit:
                // isRefineCut has to be assigned before the call, because action 124 reads it
                // either right away or after the permission answer.
                isRefineCut = true;
                runActionForCode(124);
                break;
            case R.id.btn_paste_photo:
                runActionForCode(126);
                break;
            case R.id.btn_create_collage:
                runActionForCode(300);
                break;
            case R.id.btn_replicate_mirror:
                // The mirror button clears the flag, so action 124 opens the list viewer in mirror
                // mode with isMirror=true.
                isRefineCut = false;
                runActionForCode(124);
                break;
            case R.id.moretools:
                runActionForCode(301);
                break;
            case R.id.btn_your_creation:
                runActionForCode(125);
                break;
            case R.id.button_go_pro:
                // Until the billing binding from onCreate has connected, a tap shows a retry toast
                // instead of starting a purchase.
                if (billingService != null) {
                    PurchaseManager.purchase(billingService, this, "cutpaste.subscription.monthly01");
                } else {
                    Toast.makeText(this, getString(R.string.retry_tobuy), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.button_watchvideo:
                // Shows a rewarded ad. Only when the reward is granted does the user see the
                // pro-enabled toast.
                RewardedAdManager.getInstance(this).showAd(new RewardCallback() {
                    @Override
                    public void onRewardGranted() {
                        Toast.makeText(MainActivity.this, getString(R.string.video_proenabled), Toast.LENGTH_LONG).show();
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Opens the gallery with request code 200, so the pick comes back to onActivityResult. On the
     * paste path isCutSelected is false. The title extra comes from the paste resource, and
     * titleKey carries pasteTitle.
     */
    public void openPasteGallery() {
        Intent galleryIntent = new Intent(this, GalleryTabsPagerActivity.class);
        galleryIntent.putExtra("isCutSelected", isCutSelected);
        galleryIntent.putExtra("title", getString(R.string.paste_title));
        galleryIntent.putExtra("titleKey", pasteTitle);
        startActivityForResult(galleryIntent, 200);
    }

    /**
     * Animation callbacks required by AnimationListener. The activity does nothing on any of them.
     */
    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * Results are handled only with RESULT_OK. The one exception is request 2001, the billing
     * purchase flow, whose failures are still reported to the server.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Stays null unless the gallery returns a licence extra, and is forwarded unchanged to the
        // next screen.
        String licence = null;
        if (resultCode == RESULT_OK) {
            try {
                switch (requestCode) {
                    case 200:
                        if (data == null) {
                            // A missing data intent only marks this activity's own result as
                            // cancelled, and no screen is opened.
                            setResult(RESULT_CANCELED);
                        } else {
                            String uri = data.getStringExtra("path");
                            if (data.getStringExtra("licence") != null) {
                                licence = data.getStringExtra("licence");
                            }
                            Intent cutIntent = new Intent();
                            // The flag set before the gallery launch decides the target. For
                            // example, after the cut button, isCutFlow is true and the path goes
                            // to CutPhotoScreen with iscut=true.
                            if (isCutFlow) {
                                cutIntent.setClass(MainActivity.this, CutPhotoScreen.class);
                            } else {
                                cutIntent.setClass(MainActivity.this, PasteActivity.class);
                            }
                            cutIntent.putExtra("url", uri);
                            cutIntent.putExtra("iscut", isCutFlow);
                            cutIntent.putExtra("licence", licence);
                            cutIntent.putExtra("iscollage", isCollage);
                            startActivity(cutIntent);
                        }
                        break;
                    // Same path and licence extraction as code 200, but forwarded to
                    // SmartBlendScreen without the flow flags.
                    case 201:
                        if (data == null) {
                            setResult(RESULT_CANCELED);
                        } else {
                            String uri = data.getStringExtra("path");
                            if (data.getStringExtra("licence") != null) {
                                licence = data.getStringExtra("licence");
                            }
                            Intent smartBlendIntent = new Intent();
                            smartBlendIntent.setClass(MainActivity.this, SmartBlendScreen.class);
                            smartBlendIntent.putExtra("licence", licence);
                            smartBlendIntent.putExtra("url", uri);
                            startActivity(smartBlendIntent);
                        }
                        break;

                    // The options screen returns the chosen product id in purcaseType. When it is
                    // absent, the monthly subscription id is used.
                    case purchaseRequestCode:
                        if (data != null) {
                            String type = data.getStringExtra("purcaseType");
                            if (type == null) {
                                type = "cutpaste.subscription.monthly01";
                            }
                            PurchaseManager.purchase(billingService, this, type);
                        }
                        break;
                    // On success the purchase is recorded locally, and the purchase JSON gains
                    // RESULT, RESPONSE_CODE and launchNumber before being posted. The activity
                    // then restarts itself so the new onCreate sees pro status.
                    case 2001:
                        Log.v("KM", "Second Purchase result :" + data);
                        if (data != null) {
                            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                            String purchasedata = data.getStringExtra("INAPP_PURCHASE_DATA");
                            data.getStringExtra("INAPP_DATA_SIGNATURE");
                            try {
                                // A malformed purchase string throws JSONException here, before
                                // setInAppPurchased runs. In that case nothing is marked purchased
                                // or posted.
                                JSONObject jsonObject = new JSONObject(purchasedata);
                                String productId = jsonObject.getString("productId");
                                PurchaseManager.setInAppPurchased(this, true);
                                jsonObject.put("RESULT", "SUCCESS");
                                jsonObject.put("RESPONSE_CODE", responseCode);
                                jsonObject.put("launchNumber", launchCount);
                                new PurchaseManager.ServerPostTask(jsonObject).execute();
                                startActivity(new Intent(this, MainActivity.class));
                                finish();
                                Log.v("KM", "Success in purcahsing :" + productId);
                            } catch (JSONException e) {
                                Log.v("KM", "Error finishing purchase", e);
                            }
                        }
                        break;
                }

            } catch (Exception e) {
                // Any other failure inside the handlers is printed and swallowed, and the activity
                // stays open.
                e.printStackTrace();
            }
        } else if (requestCode == 2001) {
            try {
                // A failed or cancelled purchase flow is posted with RESULT FAIL and the response
                // code. If data or its extras are missing, the Throwable catch ends it with only a
                // log line.
                Log.v("KM", "Second Purchase failed result :" + resultCode + ", data=" + data.getExtras());
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("RESPONSE_CODE", data.getExtras().getInt("RESPONSE_CODE"));
                jsonObject.put("RESULT", "FAIL");
                jsonObject.put("launchNumber", launchCount);
                new PurchaseManager.ServerPostTask(jsonObject).execute();
            } catch (Throwable e) {
                Log.v("KM", "Error finishing purchase", e);
            }
        }
    }

    /**
     * listFiles returns null for a path that is missing or is not a directory, and that counts as
     * empty. Only a listing with at least one entry makes the folder non-empty. This runs both on
     * the main thread and inside checkFolders' background task.
     */
    private boolean isCutFolderEmpty() {
        boolean isEmpty = true;
        File file = new File(AppStorage.cutPhotoFolderPath);
        if (file.listFiles() == null) {
            return isEmpty;
        } else if (file.exists()) {
            if (file.listFiles() != null && file.listFiles().length > 0) {
                isEmpty = false;
            }
        }
        return isEmpty;
    }

    /**
     * The folder path is the external storage root joined with the image_path string, minus its
     * last six characters. substring needs that joined path to be at least six characters long. As
     * above, a null listing counts as empty.
     */
    private boolean isCreationFolderEmpty() {
        boolean isEmpty = true;
        String path = Environment.getExternalStorageDirectory().toString() + getString(R.string.image_path);
        String desiredPath = path.substring(0, path.length() - 6);
        File file = new File(desiredPath);
        if (file.listFiles() == null) {
            return isEmpty;
        } else if (desiredPath.length() > 0 && file.exists()) {
            if (file.listFiles().length > 0) {
                isEmpty = false;
            }
        }
        return isEmpty;
    }

    @Override
    protected void onResume() {
        // The folder checks run on every resume, so files saved in other screens change the button
        // states once the user comes back.
        super.onResume();
        checkFolders();
    }

    /**
     * Both folder scans run in doInBackground, off the main thread. onPostExecute runs on the main
     * thread after both flags are written, so updateFabStates always sees the results of this
     * scan.
     */
    private void checkFolders() {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                hasNoCutFiles = isCutFolderEmpty();
                hasNoCreations = isCreationFolderEmpty();
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                updateFabStates();
                super.onPostExecute(o);
            }
        }.execute();
    }

    /**
     * Cut, collage and more tools are always selected. Paste, refine and mirror follow whether the
     * cut folder has files, and your creations follows the creations folder.
     */
    private void updateFabStates() {
        cutPhotoFab.setSelected(true);
        if (hasNoCutFiles) {
            advanceEditFab.setSelected(false);
            pastePhotoFab.setSelected(false);
            createCollageFab.setSelected(true);
            moreToolsFab.setSelected(true);
            replicateMirrorFab.setSelected(false);
        } else {
            advanceEditFab.setSelected(true);
            createCollageFab.setSelected(true);
            moreToolsFab.setSelected(true);
            pastePhotoFab.setSelected(true);
            replicateMirrorFab.setSelected(true);
        }
        if (hasNoCreations) {
            yourCreationFab.setSelected(false);
        } else {
            yourCreationFab.setSelected(true);
        }
    }

    /**
     * Runs the billing query on a background thread. When no purchase is found, the stored pro
     * flag is cleared. The current screen keeps its isProUser value, and the change shows the next
     * time onCreate reads PurchaseManager.
     */
    private class CheckSubscriptionTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean isSubscribed = false;
            Log.v("KM", "Checking if subscription is still active");
            boolean stillSubscribed = PurchaseManager.hasAnyPurchase(billingService, MainActivity.this);
            if (!stillSubscribed) {
                PurchaseManager.setInAppPurchased(MainActivity.this, false);
                Log.v("KM", "Subscription no longer Active");
            } else {
                Log.v("KM", "Subscription still Active");
                isSubscribed = true;
            }
            return isSubscribed;
        }

        @Override
        protected void onPostExecute(Boolean isActive) {
            onSubscriptionResult(isActive);
        }

        protected void onSubscriptionResult(Boolean isActive) {
        }
    }

    /**
     * Keeps billingService in step with the binding: it is set on connect and cleared on
     * disconnect. Every purchase path reads this field.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    @Override
    protected void onDestroy() {
        // Unbinding happens only while billingService is non-null. After a disconnect has cleared
        // it, the unbind is skipped.
        if (billingService != null) {
            unbindService(serviceConnection);
        }
        super.onDestroy();
    }

    /**
     * Reads, increments and writes back the stored count, updating the static field as well. For
     * example, a stored 5 becomes 6 and is saved.
     */
    private void incrementLaunchCount() {
        launchCount = ColorPrefs.getLaunchCount(this);
        launchCount = launchCount + 1;
        ColorPrefs.setLaunchCount(this, launchCount);
    }
}
