/*
 * Tests what happens around launching. The first run opens the drawer once, and taps close it. The
 * fifth launch shows the rate prompt, whose star row opens the store app and whose "now" button
 * falls back to the store's web page. A refused camera permission closes the app, and a granted
 * one lights it. Launches go through Phone, so each launch uses a new activity while
 * FlashlightSettings keeps its stored values.
 */
package belbeno.ufukbagci.com.belbeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void boot() {
        Phone.boot(true, true);
    }

    /** Launches and leaves once; true when the rate prompt showed. */
    private boolean launchShowsPrompt() throws Exception {
        // Only the dialogs added by this launch count, because shown dialogs pile up across
        // launches in a test.
        int shown = ShadowDialog.getShownDialogs().size();
        Phone.back(Phone.launch());
        return ShadowDialog.getShownDialogs().size() > shown;
    }

    private MainActivity fifthLaunch() throws Exception {
        // Four launches pass without the prompt, then the fifth, left open, shows it. By then
        // "powerCount" reads 0, so the count has restarted.
        for (int i = 0; i < 4; i++) assertFalse(launchShowsPrompt());
        MainActivity activity = Phone.launch().get();
        assertEquals(0, FlashlightSettings.getInstance(app).getInt("powerCount", -1));
        return activity;
    }

    private View prompt(int id) {
        // The prompt is the latest dialog, so its buttons are found there by id.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void firstLaunchAloneOpensTheDrawer() throws Exception {
        ActivityController<MainActivity> first = Phone.launch();
        // "firstRun" is stored in the activity's FlashlightSettings file, not in the service's
        // "prefs".
        assertTrue(first.get().simpleSlidingDrawer.isOpened());
        assertFalse(FlashlightSettings.getInstance(app).getBoolean("firstRun", true));
        Phone.back(first);

        assertFalse(Phone.launch().get().simpleSlidingDrawer.isOpened());
    }

    @Test
    public void tapsCloseTheOpenDrawer() throws Exception {
        MainActivity activity = Phone.launch().get();
        // The drawer is still open from the first run, and a tap on the power button closes it.
        Phone.tap(activity.powerButton);
        assertFalse(activity.simpleSlidingDrawer.isOpened());

        activity.simpleSlidingDrawer.open();
        Phone.tap(activity.activity_main);
        assertFalse(activity.simpleSlidingDrawer.isOpened());
    }

    @Test
    public void fifthLaunchPromptsAndTouchingTheStarsRatesInTheStore() throws Exception {
        MainActivity activity = fifthLaunch();
        // The star row reacts to a touch-down at (1, 1), not to a click.
        prompt(R.id.linear_stars).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));

        assertEquals(Uri.parse("market://details?id=belbeno.ufukbagci.com.belbeno"),
                shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(activity.isFinishing());
        // Once rated, the prompt stays hidden even over five more launches, past the fifth-launch
        // point.
        for (int i = 0; i < 5; i++) assertFalse(launchShowsPrompt()); // rated: never again
    }

    @Test
    public void withoutAStoreAppTheNowButtonOpensTheStoresWebPage() throws Exception {
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=belbeno.ufukbagci.com.belbeno"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only a browser can open the web address, and checkActivities(true) makes starting an
        // intent that nothing resolves throw. The market address fails for that reason, and the
        // app must fall back to the web page.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(app).checkActivities(true);

        MainActivity activity = fifthLaunch();
        prompt(R.id.btn_simdi).performClick();

        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
        // "rate" is stored as false, which keeps the prompt from showing again.
        assertFalse(FlashlightSettings.getInstance(app).getBoolean("rate", true));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedCameraPermissionClosesTheAppAndGrantedGoesOn() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        MainActivity refused = Phone.launch().get();
        // The request is sent with code 67, the same code the result below must carry.
        assertEquals(67, shadowOf(refused).getLastRequestedPermission().requestCode);
        refused.onRequestPermissionsResult(67, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        // Idling runs the posted work, after which the activity is finishing and no service was
        // started.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(refused.isFinishing());
        assertNull(Phone.service());

        MainActivity granted = Phone.launch().get();
        // The permission is still denied in the shadow, so this launch asks again and the granted
        // result alone turns the torch on.
        granted.onRequestPermissionsResult(67, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MainActivity.isFlashOn);
        assertTrue(Flashlight_service.wl.isHeld());
    }
}
