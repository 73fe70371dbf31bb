/*
 * Checks the ad interstitial opened by AppNavigator.openGuideAds. The intent captured from the
 * caller's shadow builds GuideAdsActivity twice, once plain and once with KY_AUTO_CLOSE. The plain
 * one must start GuideActivity only once the looper clock passes ten seconds. The self-closing one
 * must finish on its close button without starting anything.
 */
package com.velbevik.view.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.velbevik.AppNavigator;
import com.velbevik.TestData;
import com.velbevik.guides.R;
import com.velbevik.view.GuideAdsActivity;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.more.HelpListActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GuideAdsTest {

    /**
     * The interstitial opened by openGuideAds shows the guide's advertising picture (the bundled guide has
     * none: an empty one) and after 10 s goes on to the guide; started to close by itself (KY_AUTO_CLOSE),
     * its close button just finishes it.
     */
    @Test
    public void interstitialGoesOnToTheGuideOrCloses() throws Exception {
        TestData.installDatabase();
        HelpListActivity caller = Robolectric.buildActivity(HelpListActivity.class).setup().get();
        AppNavigator.openGuideAds(caller);
        Intent open = Shadows.shadowOf(caller).getNextStartedActivity();
        assertEquals(GuideAdsActivity.class.getName(), open.getComponent().getClassName());

        GuideAdsActivity ad = Robolectric.buildActivity(GuideAdsActivity.class, open).setup().get();
        // idle only runs tasks already due, so the ten-second step has not fired yet and nothing
        // is started.
        idle();
        assertNull(Shadows.shadowOf(ad).getNextStartedActivity());
        // Advancing the looper clock by ten seconds runs the delayed step that opens the guide.
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        Intent next = Shadows.shadowOf(ad).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());

        GuideAdsActivity selfClosing = Robolectric.buildActivity(GuideAdsActivity.class,
                new Intent(open).putExtra("KY_AUTO_CLOSE", true)).setup().get();
        idle();
        selfClosing.findViewById(R.id.closePub).performClick();
        assertTrue(selfClosing.isFinishing());
        assertNull(Shadows.shadowOf(selfClosing).getNextStartedActivity());
    }

    /**
     * Twenty rounds of idling and 50 ms sleeps, about one second of wall time, give background
     * work a chance to post back. The looper clock is not advanced, so delayed tasks stay pending.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }
}
