package com.vm.cutpastephoto.removephotobackground;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.reward.StandInRewardedVideoAd;
import com.renberel.adclient.AdController;
import com.renberel.adclient.AdStorage;
import com.vm.cutpastephoto.removephotobackground.util.AppStorage;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * What the host does for the app in the tests and the start example: permissions, the billing
 * binding, photos on the device, and running the main looper until background work is done.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grantStorage() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Binds the billing stand-in for the Play Store's billing intent, as the store would.
     */
    public static void bindBilling() {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"),
                new BillingStandIn());
    }

    /**
     * Clears what lives longer than one test: stand-in state, static ad state and the app's folders.
     */
    public static void reset() {
        BillingStandIn.clearPurchases();
        StandInRewardedVideoAd.setVideoAvailable(false);
        InterstitialAd.shownCount = 0;
        AdController.setAdsDisabled(false);
        AdStorage.interstitialEnabled = false;
        AdStorage.endWallEnabled = false;
        AdController.initialAdsEnabled = false;
        AppStorage.photoItems.clear();
        delete(new File(Environment.getExternalStorageDirectory(), "CutPastePhotos"));
        delete(new File(AppStorage.cutPhotoFolderPath));
        delete(new File(AdStorage.adsDir));
    }

    public static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * A PNG of width x height filled with argb.
     */
    public static File makePhoto(File file, int width, int height, int argb) throws Exception {
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, argb);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    public static File cutFile(String name) {
        return new File(AppStorage.cutPhotoFolderPath, name);
    }

    /**
     * Runs the main looper until the condition holds, failing after ten seconds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /**
     * The shown view whose text (or description) is the given one, or null.
     */
    public static View findText(View view, CharSequence text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (shown != null && shown.toString().equals(text.toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The next activity the given one started, checked to be of the class.
     */
    public static Intent nextStarted(Activity activity, Class<?> expected) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null || next.getComponent() == null || !expected.getName().equals(next.getComponent().getClassName())) {
            fail("expected " + expected.getSimpleName() + " to start, got " + next);
        }
        return next;
    }
}
