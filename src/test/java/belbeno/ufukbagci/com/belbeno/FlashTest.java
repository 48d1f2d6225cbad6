/*
 * Tests how MainActivity and Flashlight_service light and put out the torch on a phone set up by
 * Phone.boot. Each state is read from five places: the service camera's flash mode, the static
 * wake lock wl, the count of SCREEN_OFF receivers, the power button's image and the window's
 * keep-screen-on flag. Further cases cover no flash at all, a busy camera, a camera without torch
 * mode, leaving the app and locking the screen.
 */
package belbeno.ufukbagci.com.belbeno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.PowerManager;
import android.view.WindowManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FlashTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void boot() {
        Phone.boot(true, true);
    }

    private static String flashMode() {
        // This needs a running service with an open camera, otherwise it throws a
        // NullPointerException.
        return Phone.service().mCamera.getParameters().getFlashMode();
    }

    private static int powerImage(MainActivity activity) {
        // The resource id the drawable was created from shows which power button image is on
        // screen.
        return shadowOf(activity.powerButton.getDrawable()).getCreatedFromResId();
    }

    private static boolean keptOn(MainActivity activity) {
        return (activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /**
     * One receiver is registered for SCREEN_OFF while the torch is on, and none once it is off.
     */
    private int lockReceivers() {
        return shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).size();
    }

    @Test
    public void launcherStartsTheAppWithTheTorchOn() throws Exception {
        MainActivity activity = Phone.launch().get();

        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
        assertTrue(Flashlight_service.wl.isHeld());
        assertEquals(1, lockReceivers());
        assertEquals(R.drawable.switch_on, powerImage(activity));
        assertTrue(keptOn(activity));
    }

    @Test
    public void tapsOnThePowerButtonAndTheScreenToggleTheFlash() throws Exception {
        MainActivity activity = Phone.launch().get();

        // A single tap on the power button must undo all five signs of a lit torch together.
        Phone.tap(activity.powerButton);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
        assertEquals(R.drawable.switch_off, powerImage(activity));
        assertFalse(keptOn(activity));
        assertEquals(0, lockReceivers());
        assertFalse(Flashlight_service.wl.isHeld());

        // A tap anywhere on the main layout toggles the torch too, here back on.
        Phone.tap(activity.activity_main);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
        assertEquals(R.drawable.switch_on, powerImage(activity));
        assertTrue(keptOn(activity));
    }

    @Test
    public void phoneWithoutFlashSaysSoAndIgnoresTaps() throws Exception {
        // Booting without the camera-flash feature makes the app show a toast, open no camera and
        // clear cameraStatus.
        Phone.boot(false, true);
        MainActivity activity = Phone.launch().get();

        assertEquals(app.getString(R.string.isik_destegi_yok), ShadowToast.getTextOfLatestToast());
        assertNull(Phone.service().mCamera);
        assertFalse(Flashlight_service.cameraStatus);
        Phone.tap(activity.powerButton);
        // The tap changes nothing, so isFlashOn and the on image stay as they were at launch.
        assertTrue(MainActivity.isFlashOn);
        assertEquals(R.drawable.switch_on, powerImage(activity));
    }

    @Test
    public void aCameraThatAnotherAppHeldTakesTapsOnTheNextLaunch() throws Exception {
        // The camera is held only during the first launch, so the second launch must open it
        // afresh for the tap to turn the flash off.
        Phone.cameraBusy = true;
        Phone.back(Phone.launch());
        Phone.cameraBusy = false;
        MainActivity activity = Phone.launch().get();

        Phone.tap(activity.powerButton);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
    }

    @Test
    public void cameraWithoutTorchModeIsStoredAndNeverSetToTorch() throws Exception {
        // On a camera offering only auto, on and off, the first run stores torchSupported as false
        // in "prefs".
        Phone.boot(true, false);
        Phone.back(Phone.launch());
        assertFalse(app.getSharedPreferences("prefs", 0).getBoolean("torchSupported", true));

        // the next run trusts the stored check, even on a camera that now offers torch mode
        Phone.boot(true, true);
        Phone.launch();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
    }

    @Test
    public void leavingReleasesTheCamera() throws Exception {
        ActivityController<MainActivity> controller = Phone.launch();
        // The service is kept before leaving, because Phone.service() returns null once it has
        // been stopped.
        Flashlight_service service = Phone.service();

        Phone.back(controller);

        assertTrue(controller.get().isDestroyed());
        assertNull(Phone.service());
        assertTrue(shadowOf(service.mCamera).isReleased());
        assertFalse(Flashlight_service.wl.isHeld());
        assertEquals(0, lockReceivers());
    }

    private Camera lockScreen(String maker, boolean locked) {
        // Sets the maker, a non-interactive screen and the keyguard's restricted flag, which
        // stands for a locked phone.
        ShadowBuild.setManufacturer(maker);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE))
                .setinRestrictedInputMode(locked);
        Camera camera = Phone.service().mCamera;
        camera.getParameters().setFlashMode(Camera.Parameters.FLASH_MODE_OFF); // the lock put it out
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Idling the main looper runs the SCREEN_OFF receiver and the work it posts.
        shadowOf(Looper.getMainLooper()).idle();
        return camera;
    }

    @Test
    public void lockedHtcGetsItsTorchBack() throws Exception {
        Phone.launch();
        PowerManager.WakeLock lock = Flashlight_service.wl;
        Camera before = lockScreen("HTC", true);

        // On a locked HTC the old camera and the old wake lock are released. A new lock is then
        // taken and a new camera is opened, which is set to torch again.
        assertTrue(shadowOf(before).isReleased());
        assertFalse(lock.isHeld());
        assertTrue(Flashlight_service.wl.isHeld());
        assertNotSame(before, Phone.service().mCamera);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
    }

    @Test
    public void otherMakersAndUnlockedPhonesKeepTheirCamera() throws Exception {
        Phone.launch();
        // lockScreen returns the camera from before the broadcast, so assertSame proves the
        // service kept the same camera object.
        assertSame(lockScreen("samsung", true), Phone.service().mCamera);
        assertSame(lockScreen("HTC", false), Phone.service().mCamera);
    }
}
