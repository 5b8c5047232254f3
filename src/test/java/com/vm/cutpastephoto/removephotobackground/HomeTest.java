/*
 * Robolectric tests of the home screen and the screens it leads to. They cover launch counting and
 * the pro offer, pro status and its billing check, the floating buttons that show which folders
 * hold pictures, and where each button leads. They also cover the storage-permission flow,
 * quick-start actions, purchase results, the saved settings, the premium hour from a rewarded
 * video, and the licence page. Shared helpers build MainActivity for an optional action, deliver
 * activity results and build a successful purchase reply.
 */
package com.vm.cutpastephoto.removephotobackground;

import static com.vm.cutpastephoto.removephotobackground.TestSupport.app;
import static com.vm.cutpastephoto.removephotobackground.TestSupport.nextStarted;
import static com.vm.cutpastephoto.removephotobackground.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import com.android.vending.billing.BillingStandIn;
import com.google.android.gms.ads.reward.StandInRewardedVideoAd;
import com.km.inapppurchase.InAppPurchaseOptionsActivity;
import com.km.inapppurchase.InAppPurchaseWithRewardActivity;
import com.km.inapppurchase.InAppPurchasesActivity;
import com.km.inapppurchase.PurchaseManager;
import com.km.inapppurchase.RewardedAdManager;
import com.renberel.adclient.AdController;
import com.vm.cutpastephoto.removephotobackground.advanceedit.CutPhotoListViewerScreen;
import com.vm.cutpastephoto.removephotobackground.createcollage.CreateCollageScreen;
import com.vm.cutpastephoto.removephotobackground.gallerywithflicker.GalleryTabsPagerActivity;
import com.vm.cutpastephoto.removephotobackground.utility.ColorPrefs;
import com.vm.cutpastephoto.removephotobackground.yourcreation.YourCreationListScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private static final String ACTIONS = "com.vm.cutpastephoto.removephotobackground.util.";

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    static MainActivity launch(String action) {
        // Quick-start launches start from a zero launch count, the counter behind the
        // every-third-launch pro offer checked in everyThirdLaunchOffersPro.
        if (action != null) {
            ColorPrefs.setLaunchCount(app(), 0);
        }
        Intent intent = new Intent(app(), MainActivity.class);
        // "QUICKSTARTCUT", for example, becomes ACTIONS + "QUICKSTARTCUT".
        intent.setAction(action == null ? Intent.ACTION_MAIN : ACTIONS + action);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs posted main-thread work so that the launch's follow-up steps are done before the
        // caller looks.
        TestSupport.idle();
        return activity;
    }

    static void deliverResult(Activity activity, int requestCode, int resultCode, Intent data) throws Exception {
        // onActivityResult is protected, so it is reached by reflection; invoke dispatches to the
        // activity's own override, and an exception thrown inside arrives wrapped in
        // InvocationTargetException.
        Method method = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        method.setAccessible(true);
        method.invoke(activity, requestCode, resultCode, data);
    }

    static Intent purchaseData() {
        // RESPONSE_CODE 0 with purchase data naming the monthly subscription, the shape of a
        // successful purchase reply.
        return new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + PurchaseManager.MONTHLY_SUBSCRIPTION + "\"}");
    }

    @Test
    public void everyThirdLaunchOffersPro() {
        // Each plain launch adds one to the count; launches 3 and 6 open the options screen, no
        // other launch does, and the count ends at 6.
        for (int launch = 1; launch <= 6; launch++) {
            Intent next = shadowOf(launch(null)).getNextStartedActivity();
            boolean offered = next != null && next.getComponent().getClassName().equals(InAppPurchaseOptionsActivity.class.getName());
            assertEquals("launch " + launch, launch % 3 == 0, offered);
        }
        assertEquals(6, ColorPrefs.getLaunchCount(app()));
    }

    @Test
    public void proUserHasNoAdsAndKeepsProOnlyWhilePaid() throws Exception {
        // Runs twice with pro set before launch: first with no purchase held, then with a yearly
        // subscription held.
        for (final boolean paid : new boolean[]{false, true}) {
            if (paid) {
                BillingStandIn.holdPurchase("subs", PurchaseManager.YEARLY_SUBSCRIPTION);
            }
            PurchaseManager.setInAppPurchased(app(), true);
            TestSupport.bindBilling();
            MainActivity activity = launch(null);
            // Pro hides both go-pro controls and leaves no interstitial ready.
            assertEquals(View.GONE, activity.findViewById(R.id.button_go_pro).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.fab_enable_go_pro).getVisibility());
            assertFalse(AdController.isInterstitialReady(app()));
            // Advances the main looper three seconds so that delayed work runs; in the paid round
            // a short sleep gives the billing check more time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            if (paid) {
                Thread.sleep(300);
            }
            // The unpaid round ends with pro cleared; the paid round keeps it.
            waitFor(() -> PurchaseManager.isInAppPurchased(app()) == paid);
        }
        // Neither pro launch moved the launch count off 0.
        assertEquals(0, ColorPrefs.getLaunchCount(app()));
    }

    @Test
    public void fabStatesFollowTheFolders() throws Exception {
        final MainActivity empty = launch(null);
        // With no cut file only the cut button is highlighted; waitFor allows for the state
        // arriving after launch.
        waitFor(() -> empty.cutPhotoFab.isSelected());
        assertFalse(empty.pastePhotoFab.isSelected());
        assertFalse(empty.yourCreationFab.isSelected());
        // A cut file highlights paste and advance-edit instead.
        TestSupport.makePhoto(TestSupport.cutFile("cut_1.png"), 20, 20, Color.RED);
        final MainActivity withCut = launch(null);
        waitFor(() -> withCut.pastePhotoFab.isSelected());
        assertTrue(withCut.advanceEditFab.isSelected());
        assertFalse(withCut.yourCreationFab.isSelected());
    }

    @Test
    public void everyButtonStartsItsScreen() throws Exception {
        TestSupport.grantStorage();
        MainActivity activity = launch(null);
        // With storage granted but no pictures, paste and advance-edit lead to StartScreen, and
        // your-creation leads to StartScreen2.
        Object[][] emptyRoutes = {{R.id.btn_paste_photo, StartScreen.class}, {R.id.btn_advance_edit, StartScreen.class},
                {R.id.btn_your_creation, StartScreen2.class}};
        for (Object[] route : emptyRoutes) {
            activity.findViewById((Integer) route[0]).performClick();
            nextStarted(activity, (Class<?>) route[1]);
        }
        TestSupport.makePhoto(TestSupport.cutFile("cut_1.png"), 20, 20, Color.RED);
        // A cut file and a creation file make every button lead to its real screen.
        TestSupport.makePhoto(new File(Environment.getExternalStorageDirectory(), "CutPastePhotos/Creations/photo_1.png"), 20, 20, Color.RED);
        Object[][] routes = {{R.id.btn_cut_photo, GalleryTabsPagerActivity.class}, {R.id.btn_advance_edit, CutPhotoListViewerScreen.class},
                {R.id.btn_paste_photo, GalleryTabsPagerActivity.class}, {R.id.btn_create_collage, CreateCollageScreen.class},
                {R.id.btn_replicate_mirror, CutPhotoListViewerScreen.class}, {R.id.moretools, MoreToolsActivity.class},
                {R.id.btn_your_creation, YourCreationListScreen.class}, {R.id.btn_setting, SettingScreen.class},
                {R.id.fab_enable_go_pro, InAppPurchaseOptionsActivity.class}};
        for (Object[] route : routes) {
            activity.findViewById((Integer) route[0]).performClick();
            Intent next = nextStarted(activity, (Class<?>) route[1]);
            // Only the mirror route sets isMirror.
            if ((Integer) route[0] == R.id.btn_replicate_mirror) {
                assertTrue(next.getBooleanExtra("isMirror", false));
            }
        }
    }

    @Test
    public void withoutPermissionAsksExplainsAndPointsToSettings() {
        MainActivity activity = launch(null);
        activity.findViewById(R.id.btn_advance_edit).performClick();
        // 124 is the storage request code; a denial then shows the message with a settings link,
        // which opens this app's details page.
        assertEquals(124, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(124, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        TestSupport.idle();
        View root = activity.getWindow().getDecorView();
        assertNotNull(TestSupport.findText(root, activity.getString(R.string.permissions_not_granted_rw)));
        TestSupport.findText(root, activity.getString(R.string.goToPermissionSetting)).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Once the rationale flag is set, a tap shows the rationale text instead.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        activity.findViewById(R.id.btn_cut_photo).performClick();
        TestSupport.idle();
        assertNotNull(TestSupport.findText(root, activity.getString(R.string.permission_rationale_rw)));
    }

    @Test
    public void quickStartActionsRunTheirFlows() throws Exception {
        TestSupport.grantStorage();
        nextStarted(launch("QUICKSTARTCUT"), GalleryTabsPagerActivity.class);
        // The paste quick-start goes to StartScreen when there is no cut, and to the gallery once
        // a cut exists.
        nextStarted(launch("QUICKSTARTPASTE"), StartScreen.class);
        TestSupport.makePhoto(TestSupport.cutFile("cut_1.png"), 20, 20, Color.RED);
        Intent paste = nextStarted(launch("QUICKSTARTPASTE"), GalleryTabsPagerActivity.class);
        // The default of true makes this fail unless the extra is present and false.
        assertFalse(paste.getBooleanExtra("isCutSelected", true));
        Intent refine = nextStarted(launch("QUICKSTARTREFINECUT"), CutPhotoListViewerScreen.class);
        // The default of false means this also passes when the extra is absent.
        assertFalse(refine.getBooleanExtra("isMirror", false));
    }

    @Test
    public void goProEndsUnpaidOrFindsThePurchase() throws Exception {
        InAppPurchaseOptionsActivity options = Robolectric.buildActivity(InAppPurchaseOptionsActivity.class).setup().get();
        // Choosing yearly returns RESULT_OK with the product under "purcaseType".
        options.onClickSubscribeYearly(null);
        assertEquals(Activity.RESULT_OK, shadowOf(options).getResultCode());
        Intent chosen = shadowOf(options).getResultIntent();
        assertEquals(PurchaseManager.YEARLY_SUBSCRIPTION, chosen.getStringExtra("purcaseType"));

        MainActivity unbound = launch(null);
        // Without billing bound, go-pro only shows the retry toast.
        unbound.findViewById(R.id.button_go_pro).performClick();
        assertEquals(unbound.getString(R.string.retry_tobuy), ShadowToast.getTextOfLatestToast());

        TestSupport.bindBilling();
        MainActivity activity = launch(null);
        // Request 104 with the yearly choice starts no purchase flow here and leaves pro off.
        deliverResult(activity, 104, Activity.RESULT_OK, chosen);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertFalse(PurchaseManager.isInAppPurchased(app()));

        // With a one-time purchase held, go-pro finds it, sets pro and reports it as already
        // bought.
        BillingStandIn.holdPurchase("inapp", PurchaseManager.ONE_TIME_PUCHASE);
        activity.findViewById(R.id.button_go_pro).performClick();
        assertTrue(PurchaseManager.isInAppPurchased(app()));
        assertEquals(activity.getString(R.string.already_purcahsed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void purchaseResultMarksProOnEveryScreen() throws Exception {
        TestSupport.grantStorage();
        Class<?>[] screens = {MainActivity.class, MoreToolsActivity.class, GalleryTabsPagerActivity.class};
        // Pro is cleared before each screen, so each screen must set it itself from request 2001
        // with a successful reply.
        for (Class<?> screen : screens) {
            PurchaseManager.setInAppPurchased(app(), false);
            Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
            deliverResult(activity, 2001, Activity.RESULT_OK, purchaseData());
            assertTrue(screen.getSimpleName(), PurchaseManager.isInAppPurchased(app()));
        }
        PurchaseManager.setInAppPurchased(app(), false);
        // A canceled reply with RESPONSE_CODE 1 leaves pro off.
        deliverResult(Robolectric.buildActivity(MoreToolsActivity.class).setup().get(), 2001, Activity.RESULT_CANCELED,
                new Intent().putExtra("RESPONSE_CODE", 1));
        assertFalse(PurchaseManager.isInAppPurchased(app()));
    }

    @Test
    public void settingsPersistAndSetTheCutColour() {
        SettingScreen settings = Robolectric.buildActivity(SettingScreen.class).setup().get();
        // Both switches start on because their defaults are true, so one click turns each off; the
        // circle button stores style 2.
        settings.findViewById(R.id.switch_checkbox_mgnify_cut).performClick();
        settings.findViewById(R.id.switch_checkbox_screen_hints).performClick();
        settings.findViewById(R.id.imageButtonIcCircleCut).performClick();
        assertFalse(ColorPrefs.isMagnifyCutEnabled(app()));
        assertEquals(2, ColorPrefs.getCutStyle(app()));

        // A fresh screen reads the saved values back into its switches and style buttons.
        SettingScreen reopened = Robolectric.buildActivity(SettingScreen.class).setup().get();
        assertFalse(((android.widget.Checkable) reopened.findViewById(R.id.switch_checkbox_mgnify_cut)).isChecked());
        assertFalse(((android.widget.Checkable) reopened.findViewById(R.id.switch_checkbox_screen_hints)).isChecked());
        assertTrue(((android.widget.Checkable) reopened.findViewById(R.id.switch_checkbox_mgnify_adv_edit)).isChecked());
        assertTrue(reopened.findViewById(R.id.imageButtonIcCircleCut).isSelected());
        assertFalse(reopened.findViewById(R.id.imageButtonIcSmartCut).isSelected());

        reopened.startEditColorScreen(null);
        ColorSettingScreen colors = Robolectric.buildActivity(ColorSettingScreen.class, nextStarted(reopened, ColorSettingScreen.class)).setup().get();
        // Tapping the swatch labelled with that hex value stores the opaque colour as the cut
        // colour and closes the screen.
        TestSupport.findText(colors.getWindow().getDecorView(), "#e91d62").performClick();
        assertEquals(Color.parseColor("#e91d62"), ColorPrefs.getCutColor(app()));
        assertTrue(colors.isFinishing());
    }

    @Test
    public void proOffersAndRewardedVideo() {
        InAppPurchasesActivity offer = Robolectric.buildActivity(InAppPurchasesActivity.class).setup().get();
        // Subscribe returns RESULT_OK, and close returns RESULT_CANCELED.
        offer.onClickSubscribeNow(null);
        assertEquals(Activity.RESULT_OK, shadowOf(offer).getResultCode());
        InAppPurchasesActivity closed = Robolectric.buildActivity(InAppPurchasesActivity.class).setup().get();
        closed.onClickInAppClose(null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(closed).getResultCode());

        InAppPurchaseWithRewardActivity noVideo = Robolectric.buildActivity(InAppPurchaseWithRewardActivity.class).setup().get();
        RewardedAdManager.initialize(noVideo, true);
        // With no video available, the button grants nothing and the screen stays open.
        noVideo.findViewById(R.id.buttonrewardvideo).performClick();
        assertFalse(PurchaseManager.isPremiumActive(app()));
        assertFalse(noVideo.isFinishing());

        // With a video available, watching grants premium without setting pro, and the screen
        // returns RESULT_OK.
        StandInRewardedVideoAd.setVideoAvailable(true);
        InAppPurchaseWithRewardActivity reward = Robolectric.buildActivity(InAppPurchaseWithRewardActivity.class).setup().get();
        RewardedAdManager.initialize(reward, true);
        reward.findViewById(R.id.buttonrewardvideo).performClick();
        assertTrue(PurchaseManager.isPremiumActive(app()));
        assertFalse(PurchaseManager.isInAppPurchased(app()));
        assertEquals(Activity.RESULT_OK, shadowOf(reward).getResultCode());
    }

    @Test
    public void premiumWindowEndsAfterAnHour() {
        assertFalse(PurchaseManager.isPremiumActive(app()));
        PurchaseManager.onRewardAd(app());
        // onRewardAd stores an expiry of about now plus 3,600,000 ms under "rewardvideo" in
        // "launch_prefs"; the check allows 5 seconds of slack.
        long until = app().getSharedPreferences("launch_prefs", Context.MODE_PRIVATE).getLong("rewardvideo", 0);
        long hour = 60 * 60 * 1000L;
        assertTrue(Math.abs(until - System.currentTimeMillis() - hour) < 5000);
        // An expiry 1 ms in the past makes premium inactive.
        app().getSharedPreferences("launch_prefs", Context.MODE_PRIVATE).edit().putLong("rewardvideo", System.currentTimeMillis() - 1).commit();
        assertFalse(PurchaseManager.isPremiumActive(app()));
    }

    @Test
    public void moreToolsGatesSendNonPremiumToTheOptions() {
        MoreToolsActivity tools = Robolectric.buildActivity(MoreToolsActivity.class).setup().get();
        // Both gated tools send a user without premium to the options screen.
        tools.onClickMemeCreator(null);
        nextStarted(tools, InAppPurchaseOptionsActivity.class);
        tools.onClickYoutubeCover(null);
        nextStarted(tools, InAppPurchaseOptionsActivity.class);
    }

    @Test
    public void licencePageLoadsTheAddress() {
        Intent intent = new Intent(app(), PhotoLicenseActivity.class).putExtra("license", "https://creativecommons.org/licenses/by/2.0/");
        PhotoLicenseActivity page = Robolectric.buildActivity(PhotoLicenseActivity.class, intent).setup().get();
        WebView view = page.findViewById(R.id.webview_license);
        // The page loads the "license" extra unchanged, and close finishes it.
        assertEquals("https://creativecommons.org/licenses/by/2.0/", shadowOf(view).getLastLoadedUrl());
        page.onClickClose(null);
        assertTrue(page.isFinishing());
    }
}
