/*
 * Launches MainActivity under Robolectric as a launcher would, follows at most one activity it
 * starts, then prints the visible view tree and writes a PNG outline of that screen. Two local
 * servers are started, and their addresses are put in system properties before any activity is
 * built. The optional start.action property replaces the launch action. The recursive show method
 * both prints each view and draws its box and text into the same Graphics2D.
 */
package com.vm.cutpastephoto.removephotobackground;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renberel.adclient.AdController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import standin.AdStandInServer;
import standin.FlickrStandInServer;

/**
 * Starts the app as its host would and shows what the screen holds. Not part of the test run:
 * mvn test -Dtest=Start [-Dstart.action=QUICKSTARTCUT|QUICKSTARTREFINECUT|QUICKSTARTPASTE]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        FlickrStandInServer flickr = new FlickrStandInServer();
        flickr.start();
        AdStandInServer adServer = new AdStandInServer();
        adServer.start();
        // The properties are set before the activity is built, so anything read during setup
        // already sees the local addresses.
        System.setProperty("flickr.endpoint", flickr.getEndpoint());
        System.setProperty("adclient.server", adServer.getBaseAddress());
        TestSupport.grantStorage();
        TestSupport.bindBilling();

        Intent launch = new Intent(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        // An empty default means no override. For example, -Dstart.action=QUICKSTARTPASTE gives
        // the action ending in util.QUICKSTARTPASTE, which replaces ACTION_MAIN but keeps the
        // launcher category.
        String action = System.getProperty("start.action", "");
        if (action.length() > 0) {
            launch.setAction("com.vm.cutpastephoto.removephotobackground.util." + action);
        }
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Draining the main looper lets any activity start that the home screen posts get recorded
        // before it is read.
        TestSupport.idle();
        // Only one hop is followed; if the next screen starts another one, the picture still shows
        // the next screen.
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            // asSubclass throws ClassCastException if the started component is not an Activity.
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(screen, next).setup().get();
            TestSupport.idle();
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName()
                + (activity.getTitle() != null ? " \"" + activity.getTitle() + "\"" : ""));
        View root = activity.getWindow().getDecorView();
        // BufferedImage rejects a zero width or height, so an unmeasured decor view still gets a 1
        // by 1 picture.
        BufferedImage picture = new BufferedImage(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = picture.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, picture.getWidth(), picture.getHeight());
        show(root, graphics, "");
        File file = new File("target/start-screen.png");
        ImageIO.write(picture, "png", file);
        System.out.println("Ad config asked by: " + adServer.getConfigRequests()
                + ", interstitial loaded for ads: " + AdController.isInterstitialReady(activity.getApplication()));
        System.out.println("Picture of the screen: " + file.getAbsolutePath());
        flickr.stop();
        adServer.stop();
    }

    /**
     * Prints each shown view with its text and draws its box and text into the picture.
     */
    private static void show(View view, Graphics2D graphics, String indent) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        // Groups are printed only when they carry text or a description, while leaves are always
        // printed, even with no text.
        if (!(view instanceof ViewGroup) || text != null) {
            System.out.println(indent + view.getClass().getSimpleName() + (text != null && text.length() > 0 ? ": " + text : "")
                    + (view.isSelected() ? " [selected]" : ""));
            graphics.setColor(view.isSelected() ? new Color(0xE91D62) : new Color(0x3E50B4));
            // Window coordinates place nested views at their absolute position, and the -1 keeps
            // the box inside the view's bounds.
            graphics.drawRect(at[0], at[1], view.getWidth() - 1, view.getHeight() - 1);
            if (text != null) {
                graphics.setColor(Color.BLACK);
                // The baseline sits 16 pixels below the top, or 4 above the bottom for shorter
                // views; a view 10 high gets its baseline at top + 6.
                graphics.drawString(text.toString(), at[0] + 4, at[1] + Math.min(view.getHeight() - 4, 16));
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                show(((ViewGroup) view).getChildAt(i), graphics, indent + "  ");
            }
        }
    }
}
