/*
 * Tests the start screen's list, buttons, menu, ads and consent. Each test builds
 * MoreAppsActivity_v18 fresh and reads the intents it asks Robolectric to start. setUp clears
 * ConsentManager's static instance so that no state carries over between tests. The first test
 * waits for the loading dialog to close, then checks that ad setup ran once and that a second
 * initAds call changes nothing.
 */
package com.example.splashscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyredor.microscope.ActivityCamera;
import com.cyredor.microscope.Host;
import com.cyredor.microscope.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicBoolean;

import com.google.android.gms.ads.AdView;

@RunWith(RobolectricTestRunner.class)
public class MoreAppsActivityTest {
    private MoreAppsActivity_v18 activity;

    @Before
    public void setUp() {
        // Consent is not settled yet on a new device.
        ReflectionHelpers.setStaticField(ConsentManager.class, "instance", null);
        activity = Robolectric.buildActivity(MoreAppsActivity_v18.class).setup().get();
    }

    private Intent started() {
        // Returns the next intent the activity started and removes it from Robolectric's record;
        // this is null if there is none.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void loadingClosesOnceConsentIsSettledAndAdsStartOnce() {
        // The loading dialog has been shown during setUp.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        long start = System.currentTimeMillis();
        Host.waitFor(() -> !loading.isShowing());
        // Closing within 3 s shows that it did not wait for the longer timeout.
        assertTrue("before the 8 s", System.currentTimeMillis() - start < 3000);
        // adsInitStarted is already set, so calling initAds again by reflection must leave the
        // same interstitial manager in place.
        assertTrue(ReflectionHelpers.<AtomicBoolean>getField(activity, "adsInitStarted").get());
        assertTrue(((FrameLayout) activity.findViewById(R.id.ad_container)).getChildAt(0) instanceof AdView);
        InterstitialManager interstitial = activity.interstitialAd;
        ReflectionHelpers.callInstanceMethod(activity, "initAds");
        Host.idle(10);
        assertSame(interstitial, activity.interstitialAd);
    }

    @Test
    public void appListShowsTheCatalogueAndOpensTheStorePage() {
        ListView list = activity.findViewById(R.id.listaApps);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Pocket Flashlight", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
        list.performItemClick(null, 1, 1);
        assertEquals("com.examplepublisher.flashlight", ShadowToast.getTextOfLatestToast());
        assertEquals("market://details?id=com.examplepublisher.flashlight", started().getDataString());
    }

    @Test
    public void shareOffersTheStoreLink() {
        activity.findViewById(R.id.shareButton).performClick();
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent in EXTRA_INTENT; its text is the shareBody1
        // string, a blank line, then the app's store page link.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.shareBody1) + "\r\n\r\nhttps://play.google.com/store/apps/details?id=com.cyredor.microscope",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void publisherButtonSearchesThePublisher() {
        activity.findViewById(R.id.publisherButton).performClick();
        assertEquals("market://search?q=pub:Example Publisher", started().getDataString());
    }

    @Test
    public void cameraAreaOpensTheCameraScreen() {
        activity.findViewById(R.id.cameraLayout).performClick();
        assertEquals(ActivityCamera.class.getName(), started().getComponent().getClassName());
        // The click also sets ActivityCamera's static resetToDefaults flag.
        assertTrue(ActivityCamera.resetToDefaults);
    }

    @Test
    public void privacyPolicyOpensInTheBrowser() {
        activity.findViewById(R.id.buttonPrivacyPolicy).performClick();
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.examplepublisher.example/privacy_policy/privacy_policy.html", intent.getDataString());
    }

    @Test
    public void privacyOptionsItemShowsTheForm() {
        // RoboMenu lets the options menu be built without a window; the privacy item must be
        // visible, and selecting it shows an alert titled Privacy options.
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        MenuItem item = menu.findItem(R.id.action_privacy_policy);
        assertTrue(item.isVisible());
        assertTrue(activity.onOptionsItemSelected(item));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Privacy options", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
