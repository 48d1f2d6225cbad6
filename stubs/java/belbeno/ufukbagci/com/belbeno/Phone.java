/*
 * Stand-in for the phone, not part of the app: under Robolectric (the host here) it plays a phone
 * with a back camera whose flash can light as a torch and that another app may hold, and the
 * system part that runs the app's service, which Robolectric does not. Used by the start (main)
 * and by the tests.
 */
package belbeno.ufukbagci.com.belbeno;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

/** Runs Flashlight_service: created at the first start, handed each intent as sent, stopped. */
@Implements(className = "android.app.ContextImpl")
public class Phone extends ShadowContextImpl {

    private static Flashlight_service service;

    /** Whether another app holds the back camera, so that opening it fails. */
    public static boolean cameraBusy;

    /** The back camera, which fails to open while another app holds it. */
    @Implements(Camera.class)
    public static class BackCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            if (cameraBusy) throw new RuntimeException("Fail to connect to camera service");
            return ShadowCamera.open();
        }
    }

    @Implementation
    protected ComponentName startService(Intent intent) {
        final Intent sent = new Intent(intent); // a phone copies the intent at each send
        new Handler(Looper.getMainLooper()).post(() -> {
            if (service == null) {
                service = Robolectric.buildService(Flashlight_service.class, sent).get();
                service.onCreate();
            }
            // startId is always 0 in this stub; Android gives each start its own id.
            service.onStartCommand(sent, 0, 0);
        });
        // This stub returns the intent's own component, null for an implicit intent; Android
        // returns the component of the service it started.
        return sent.getComponent();
    }

    @Implementation
    protected boolean stopService(Intent intent) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (service != null) service.onDestroy();
            service = null;
        });
        // Always true in this stub, even with no service running; Android returns false when no
        // matching service was running.
        return true;
    }

    /** The running service, or null. */
    public static Flashlight_service service() {
        return service;
    }

    /**
     * Switches the phone on: the app's process starts anew (its stored settings stay), the camera
     * permission is granted; a flash, or none; a flash that offers torch mode, or only auto, on, off.
     */
    public static void boot(boolean flash, boolean torch) {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity.isFlashOn = false;
        Flashlight_service.cameraStatus = true;
        Flashlight_service.wl = null;
        cameraBusy = false;
        ReflectionHelpers.setStaticField(FlashlightSettings.class, "mInstance", null);
        service = null;
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric's back cameras share one Parameters object, kept from test to test
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        if (torch) {
            shadowOf(parameters).setSupportedFlashModes("auto", "on", "off", "torch");
        } else {
            shadowOf(parameters).setSupportedFlashModes("auto", "on", "off");
        }
        parameters.setFlashMode("off");
        camera.release();
    }

    /** Launches the activity that the manifest names for MAIN/LAUNCHER, as the launcher does. */
    @SuppressWarnings("unchecked")
    public static ActivityController<MainActivity> launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<MainActivity> activity =
                (Class<MainActivity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(activity, intent).setup();
        settle();
        return controller;
    }

    /** A tap, then a second for what it sets off (the service's work, the drawer's slide). */
    public static void tap(View view) {
        view.performClick();
        settle();
    }

    /** The back key: an activity that it finishes is destroyed, as the system does. */
    public static void back(ActivityController<MainActivity> controller) {
        controller.get().onBackPressed();
        if (controller.get().isFinishing()) controller.pause().stop().destroy();
        settle();
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** What the screen shows. */
    public static String screen(MainActivity activity) {
        Resources res = activity.getResources();
        Camera camera = service == null ? null : service.mCamera;
        return "flash mode: " + (camera == null ? "no camera" : camera.getParameters().getFlashMode())
                + "\npower button: " + res.getResourceEntryName(
                        shadowOf(activity.powerButton.getDrawable()).getCreatedFromResId())
                + "\ncolour: " + res.getResourceEntryName(MainActivity.myColor)
                + "\ndrawer: " + (activity.simpleSlidingDrawer.isOpened() ? "open" : "closed");
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The start: the phone switched on and the app launched. */
    @RunWith(RobolectricTestRunner.class)
    public static class Start {
        @Test
        public void start() throws Exception {
            boot(true, true);
            System.out.println(screen(launch().get()));
        }
    }
}
