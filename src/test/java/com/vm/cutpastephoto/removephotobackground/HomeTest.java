package com.vm.cutpastephoto.removephotobackground;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.km.inapppurchase.InAppPurchaseOptionsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void everyThirdLaunchOffersPro() {
        for (int launch = 1; launch <= 3; launch++) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (launch == 3) {
                assertEquals(InAppPurchaseOptionsActivity.class.getName(), next.getComponent().getClassName());
            }
        }
    }
}
