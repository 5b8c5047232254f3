/*
 * Robolectric tests of the ad client. Each test starts a local ad server, points the client at it
 * through the adclient.server system property, and launches the home screen so that the config and
 * ad images download. The tests then check when interstitials, the cross-promotion and startup ad
 * screens, and the end wall appear. They also check how the install referrer is forwarded, how
 * config JSON is parsed and how ads are picked. TestSupport.reset and a storage grant run before
 * each test.
 */
package com.renberel.adclient;

import static com.vm.cutpastephoto.removephotobackground.TestSupport.app;
import static com.vm.cutpastephoto.removephotobackground.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.ads.InterstitialAd;
import com.km.inapppurchase.PurchaseManager;
import com.renberel.adclient.model.AdData;
import com.vm.cutpastephoto.removephotobackground.MainActivity;
import com.vm.cutpastephoto.removephotobackground.TestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.AdStandInServer;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private static final String PACKAGE = "com.vm.cutpastephoto.removephotobackground";
    private AdStandInServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.grantStorage();
        server = new AdStandInServer();
        server.start();
        // Launches in these tests reach the server through this property; tearDown clears it so
        // that no later test inherits it.
        System.setProperty("adclient.server", server.getBaseAddress());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("adclient.server");
    }

    private static MainActivity launchAndLoadAds() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Blocks until the two images in the ad folder and the end-wall image are on disk, so the
        // tests below see downloaded ads instead of racing the download.
        waitFor(() -> AdStorage.isAdFileReady(AdStorage.adsDir, "ad_two.png") && AdStorage.isAdFileReady(AdStorage.adsDir, "ad_start.png")
                && AdStorage.isAdFileReady(AdStorage.endAdsDir, "end_two.png"));
        return home;
    }

    /**
     * The started ad screens' intents, in order, dropping the others.
     */
    private static List<Intent> startedAds() {
        // Each call drains every pending start, so a call whose result is ignored clears the queue
        // before a step. add(0, …) puts each intent ahead of those drained before it, so get(0) is
        // the last ad start drained.
        List<Intent> ads = new ArrayList<Intent>();
        Intent next;
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            if (DexatiAdActivity.class.getName().equals(next.getComponent().getClassName())) {
                ads.add(0, next);
            }
        }
        return ads;
    }

    @Test
    public void interstitialsAlternateWithCrossPromotionAndTheAdOpensWithTheReferrer() throws Exception {
        launchAndLoadAds();
        // The first config request carries the app's package name.
        assertEquals(PACKAGE, server.getConfigRequests().get(0));
        assertTrue(AdStorage.interstitialEnabled);
        // Discards the starts made by the launch itself.
        startedAds();
        AdController.showInterstitial();
        // Runs pending main-thread work between the first two calls.
        TestSupport.idle();
        AdController.showInterstitial();
        assertEquals(2, InterstitialAd.shownCount);
        assertTrue(startedAds().isEmpty());
        // On the third call the interstitial count stays at 2 and a cross-promotion screen starts
        // instead, with displaynumber 3 and the ad_one image.
        AdController.showInterstitial();
        assertEquals(2, InterstitialAd.shownCount);
        Intent promo = startedAds().get(0);
        assertEquals(3, promo.getIntExtra("displaynumber", 0));
        assertTrue(promo.getStringExtra("image").endsWith("ad_one.png"));

        DexatiAdActivity ad = Robolectric.buildActivity(DexatiAdActivity.class, promo).setup().get();
        assertNotNull(((ImageView) ad.findViewById(R.id.imageview_ad)).getDrawable());
        ad.onClickAd(null);
        Intent opened = shadowOf(ad).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The referrer is URL-encoded (%3D is =, %26 is &): source crosspromotionmidinter, medium
        // adone, content the app package, and campaign pos_3, which matches displaynumber 3.
        assertEquals("market://details?id=com.example.adone&referrer=utm_source%3Dcrosspromotionmidinter%26utm_medium%3Dadone"
                + "%26utm_content%3D" + PACKAGE + "%26utm_campaign%3Dpos_3", opened.getDataString());
        // The ad screen closes once it has opened the link.
        assertTrue(ad.isFinishing());
    }

    @Test
    public void theStartupAdShowsOnProLaunchesWhileItHasTimesLeftAndProGetsNoInterstitials() throws Exception {
        launchAndLoadAds();
        // Startup ad record whose "times" field holds the showings left.
        File stored = new File(AdStorage.adsDir, "launad.json");
        startedAds();
        // A second launch without pro; the sleep and idle give background work a chance to start
        // an ad, yet none appears and times stays 2.
        Robolectric.buildActivity(MainActivity.class).setup();
        Thread.sleep(300);
        TestSupport.idle();
        assertTrue(startedAds().isEmpty());
        assertEquals(2, AdStorage.readStartupAd(stored).getInt("times"));
        // From here on, launches are pro.
        PurchaseManager.setInAppPurchased(app(), true);
        // Each pro launch lowers times by one (2 to 1, then 1 to 0) and starts the startup ad with
        // adType crosspromotionstartup and the ad_start image.
        for (int times = 1; times >= 0; times--) {
            Robolectric.buildActivity(MainActivity.class).setup();
            final int left = times;
            waitFor(() -> AdStorage.readStartupAd(stored).getInt("times") == left);
            Intent startup = startedAds().get(0);
            assertEquals("crosspromotionstartup", startup.getStringExtra("adType"));
            assertTrue(startup.getStringExtra("image").endsWith("ad_start.png"));
        }
        // With times at 0, a further launch starts nothing and times does not go below 0.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Thread.sleep(300);
        TestSupport.idle();
        assertTrue(startedAds().isEmpty());
        assertEquals(0, AdStorage.readStartupAd(stored).getInt("times"));
        // Pro users get no interstitial, and back closes home without the end wall.
        assertFalse(AdController.isInterstitialReady(app()));
        AdController.showInterstitial();
        assertEquals(0, InterstitialAd.shownCount);
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void backShowsTheEndWallWhereTheUserStaysOrLeaves() throws Exception {
        MainActivity home = launchAndLoadAds();
        home.onBackPressed();
        // The wall lists both end ads from the config.
        AlertDialog wall = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(TestSupport.findText(wall.getWindow().getDecorView(), "End One"));
        ((View) TestSupport.findText(wall.getWindow().getDecorView(), "End Two").getParent()).performClick();
        // Tapping the row that holds "End Two" opened the market details page for that ad's
        // package.
        assertEquals("market://details?id=com.example.endtwo", shadowOf(home).getNextStartedActivity().getDataString());
        // Negative keeps the user on home; after a second back, positive finishes it.
        wall.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertFalse(home.isFinishing());
        home.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(home.isFinishing());

        // With no server address and endWallEnabled off, back finishes at once.
        System.clearProperty("adclient.server");
        AdStorage.endWallEnabled = false;
        MainActivity noWall = Robolectric.buildActivity(MainActivity.class).setup().get();
        noWall.onBackPressed();
        assertTrue(noWall.isFinishing());
    }

    @Test
    public void theInstallReferrerReachesTheServer() throws Exception {
        DexatiCampaignTrackingReceiver receiver = new DexatiCampaignTrackingReceiver();
        receiver.onReceive(app(), new Intent("com.android.vending.INSTALL_REFERRER"));
        // A referrer broadcast without the "referrer" extra starts no service.
        assertNull(shadowOf(app()).getNextStartedService());
        receiver.onReceive(app(), new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=test"));
        Intent started = shadowOf(app()).getNextStartedService();
        // The service is built and its onHandleIntent is called directly with the intent the
        // receiver started.
        Robolectric.buildService(DexatiCampaignTrackingService.class, started).create().get().onHandleIntent(started);
        waitFor(() -> !server.getReferrers().isEmpty());
        // The server got exactly one entry: the package name, a space, then the referrer string.
        assertEquals(Arrays.asList(PACKAGE + " utm_source=test"), server.getReferrers());
    }

    @Test
    public void parsingSkipsInstalledPackagesAndKeepsAbsentFlags() throws Exception {
        JSONObject config = new JSONObject("{\"interstitial\":true,\"ads\":["
                + "{\"url\":\"u1\",\"image\":\"i1.png\",\"package\":\"" + PACKAGE + "\",\"adName\":\"own\"},"
                + "{\"url\":\"u2\",\"image\":\"i2.png\",\"package\":\"com.example.other\",\"adName\":\"other\"}]}");
        List<AdData> ads = AdStorage.parseInterstitialAds(app(), config);
        // The entry whose package is the app's own is dropped, leaving only "other".
        assertEquals(1, ads.size());
        assertEquals("other", ads.get(0).getAdName());
        // An empty ads array gives an empty list, and a config without "interstitial" leaves the
        // flag true, as the first parse set it.
        assertTrue(AdStorage.parseInterstitialAds(app(), new JSONObject("{\"ads\":[]}")).isEmpty());
        assertTrue(AdStorage.interstitialEnabled);
        AdStorage.parseEndAds(app(), new JSONObject("{\"endwall\":true}"));
        // A config without "endwall" returns null and leaves the flag that the previous parse set.
        assertNull(AdStorage.parseEndAds(app(), new JSONObject("{}")));
        assertTrue(AdStorage.endWallEnabled);
    }

    @Test
    public void pickAdTakesTheNextReadyAdInTurn() throws Exception {
        File dir = new File(app().getCacheDir(), "ads");
        // Only a.png and c.png exist on disk; b.png is never present.
        TestSupport.makePhoto(new File(dir, "a.png"), 2, 2, Color.RED);
        TestSupport.makePhoto(new File(dir, "c.png"), 2, 2, Color.RED);
        List<AdData> ads = new ArrayList<AdData>();
        for (String image : new String[]{"http://x/a.png", "http://x/b.png", "http://x/c.png"}) {
            AdData ad = new AdData();
            ad.setImageUrl(image);
            ads.add(ad);
        }
        // pickAd resumes after the ad it last returned and skips any ad whose file is missing, so
        // the three ads yield a, c, a, c.
        String[] expected = {"http://x/a.png", "http://x/c.png", "http://x/a.png", "http://x/c.png"};
        for (String image : expected) {
            assertEquals(image, AdStorage.pickAd(dir.getPath(), ads).getImageUrl());
        }
        new File(dir, "a.png").delete();
        new File(dir, "c.png").delete();
        // With no ad image on disk there is nothing to pick.
        assertNull(AdStorage.pickAd(dir.getPath(), ads));
    }
}
