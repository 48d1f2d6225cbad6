/*
 * Runs the camera flash for MainActivity as a started, sticky service driven by three intent
 * actions. onCreate opens the camera and caches its parameters. It loads the flags firstRun,
 * torchSupported and torchMode from the "prefs" store, and on a first run it probes the camera's
 * flash modes. ACTION_FLASH_ON lights the flash, takes a partial wake lock and registers a
 * LockReceiver for screen on and off; ACTION_FLASH_OFF turns the flash off, drops the wake lock
 * and unregisters the receiver. The static cameraStatus records whether the last camera open
 * succeeded, and MainActivity reads it before acting on taps.
 */
package belbeno.ufukbagci.com.belbeno;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.Toast;

import java.util.List;

public class Flashlight_service extends Service {
    /**
     * Registered on each ACTION_FLASH_ON for screen-on and screen-off broadcasts; it acts only
     * when the screen has gone off while the keyguard is up.
     */
    public class LockReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {

            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);

            boolean phoneLocked = km.inKeyguardRestrictedInputMode();
            boolean screenOn 	= pm.isScreenOn();

            // HTC devices lose the torch when the screen locks; reopen the camera and turn it back on
            if(!screenOn && phoneLocked && Build.MANUFACTURER.equals("HTC") && torchSupported){
                // Releasing first is needed because Camera.open throws while this process still
                // holds the camera; initCamera then reloads params for the new instance, which
                // startFlash writes back. Any failure is swallowed and leaves the flash off.
                try{
                    mCamera.release();
                    initCamera();
                    startFlash();
                }catch (Exception e){}

            }//end if
        }
    }//end class

    public static final String ACTION_FLASH_SERVICE_START = "com.fener.action.FLASH_START";
    public static final String ACTION_FLASH_ON   = "com.fener.action.FLASH_ON";
    public static final String ACTION_FLASH_OFF  = "com.fener.action.FLASH_OFF";
    public LockReceiver mLockManager;
    /**
     * Static and shared with MainActivity, which ignores power taps once this is false; it is set
     * back to true whenever the service opens the camera.
     */
    public static boolean cameraStatus=true;
    public Camera mCamera;
    /**
     * Static so onDestroy can release it; turnOnFlash releases the old lock before replacing it,
     * and OFF releases it.
     */
    public static  PowerManager.WakeLock wl;

    private Camera.Parameters params;
    private SharedPreferences SP;
    /**
     * Loaded from prefs in onCreate; torchSupported gates startFlash and LockReceiver, and
     * torchMode decides whether turnOnFlash selects FLASH_MODE_TORCH.
     */
    private boolean torchSupported;
    private boolean torchMode;
    private boolean firstRun;
    SharedPreferences.Editor localEditor = null;

    //Check camera
    private boolean checkCameraHardware() {
        // Checks only the device-level flash feature; whether torch mode exists is decided later
        // by isTorchSupported and the probe in onCreate.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)){
            return true;
        } else {
            return false;
        }
    }

    // A safe way to get an instance of the Camera object.
    public static Camera getCameraInstance(Context context) {
        Camera c = null;
        try {
            // Camera.open with no argument opens the first back-facing camera and throws when it
            // is busy or absent; the catch turns that into a null result and clears cameraStatus.
            c = Camera.open(); // attempt to get a Camera instance
        } catch (Exception e) {
            cameraStatus=false;
        }
        return c; // returns null if camera is unavailable
    }

    //Camera ve Parametreler
    private void initCamera(){
        // Without a flash feature, mCamera and params stay null and cameraStatus keeps its
        // previous value; only a toast reports it.
        if (checkCameraHardware()){
            mCamera = getCameraInstance(this);

            if (mCamera==null){
                cameraStatus=false;
            }else {
                cameraStatus=true;
                // params is cached here and edited in place by turnOnFlash and stopFlash; it
                // belongs to this camera instance, which is why LockReceiver calls initCamera
                // again after a release.
                params = mCamera.getParameters();
                mCamera.startPreview();
            }
        }else{
            Toast.makeText(getApplicationContext(), getString(R.string.isik_destegi_yok),
                                                    Toast.LENGTH_SHORT).show();
        }
    }

    private void startFlash(){
        try{

            // When torchSupported is false nothing happens and no wake lock is taken, so ON does
            // nothing on devices whose first-run probe cleared the flag.
            if (torchSupported){
                if (mCamera!=null){

                    turnOnFlash();
                }else{
                    cameraStatus=false;
                }
            }

        }catch (Exception e){}
    }

    private void stopFlash(){
        try{
            // The wake lock goes first so it is dropped even if applying the flash parameters
            // throws.
            if (wl != null && wl.isHeld()) wl.release();
            if (mCamera!=null){
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mCamera.setParameters(params);
            }
        }catch (Exception e){}
    }

    private void turnOnFlash()
    {
        try {
            // torch mode keeps the flash lit continuously
            if (torchMode) {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            }
            PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
            // Any earlier lock is released before a new one replaces wl, so repeated ON actions
            // hold at most one lock; the partial lock keeps the CPU running after the screen turns
            // off.
            if (wl != null && wl.isHeld()) wl.release();
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MainActivity");
            wl.acquire();
            // With torchMode false, params is applied unchanged, so the flash takes whatever mode
            // params already held.
            mCamera.setParameters(params);
        } catch (Exception e) {
            Toast.makeText(Flashlight_service.this, "!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Worked cases: supported modes [off] give false, [off, torch] give true, and [off, on] also
     * give true, which is why onCreate checks separately for FLASH_MODE_TORCH in the list.
     */
    public boolean isTorchSupported() {
        if (mCamera == null) {
            return false; // getting camera instance fails
        } else {
            Camera.Parameters camParms = mCamera.getParameters();
            if (camParms.getFlashMode() == null) {
                return false; // no flash feature supported
            } else {
                List<String> supportedFlashModes = camParms.getSupportedFlashModes();
                if ((supportedFlashModes == null) || (supportedFlashModes.isEmpty()) ||
                        (supportedFlashModes.size() == 1 && supportedFlashModes.get(0).
                                equals(Camera.Parameters.FLASH_MODE_OFF))) {
                    return false; // flash supported but insufficient modes supported
                } else {
                    return true; // flash supported
                }
            }
        }//end else
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // initCamera must run before the probe below, since isTorchSupported and the params lookup
        // both need the open camera; every flag defaults to true when nothing is stored.
        initCamera();
        SP = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        firstRun = SP.getBoolean("firstRun", true);
        torchSupported = SP.getBoolean("torchSupported", true);
        torchMode = SP.getBoolean("torchMode", true);

        if (firstRun) {

            if(!isTorchSupported()){
                SP = getSharedPreferences("prefs", Context.MODE_PRIVATE);
                localEditor = SP.edit();
                localEditor.putBoolean("firstRun", false);
                localEditor.putBoolean("torchSupported", true);
                localEditor.putBoolean("torchMode", true);
                localEditor.commit();

            }else{
                    // Reached only when isTorchSupported returned true, which needs a non-null
                    // mCamera, so params is set here. When torch mode is listed nothing is
                    // written, and the probe runs again on the next create.
                    if (!params.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                        SP = getSharedPreferences("prefs", Context.MODE_PRIVATE);
                        SharedPreferences.Editor localEditor = SP.edit();
                        localEditor.putBoolean("torchMode", false);
                        localEditor.putBoolean("firstRun", false); // turn off first run flag
                        localEditor.putBoolean("torchSupported", false); // disable torch mode
                        localEditor.commit();
                        torchSupported = false;
                    }
            }
        }

    }



    @Override
    public void onDestroy() {


        try {
            // Everything shares one try block; the wake lock is null when the flash never came on,
            // and already released after OFF.
            if (mCamera != null) mCamera.release();
            if (wl != null && wl.isHeld()) wl.release();
            stopForeground(true);
            unregisterReceiver(mLockManager);
        }catch (Exception e){}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a sticky restart delivers a null intent
        if (intent == null || intent.getAction() == null) {
            return Service.START_STICKY;
        }
        // ACTION_FLASH_SERVICE_START does nothing here beyond ensuring onCreate has run and the
        // camera is open.
        if (!intent.getAction().equals(ACTION_FLASH_SERVICE_START)) {

            if (intent.getAction().equals(ACTION_FLASH_ON)) {
                    startFlash();
                    // Each ON creates and registers a fresh receiver held in mLockManager, which
                    // OFF and onDestroy pass to unregisterReceiver.
                    mLockManager = new LockReceiver();
                    IntentFilter ifilt = new IntentFilter(Intent.ACTION_SCREEN_ON);
                    ifilt.addAction(Intent.ACTION_SCREEN_OFF);
                    registerReceiver(mLockManager, ifilt);

            }else if (intent.getAction().equals(ACTION_FLASH_OFF)) {
                    stopFlash();
                    stopForeground(true);
                    unregisterReceiver(mLockManager);
            }

        }

        // START_STICKY asks the system to recreate the service after it is killed, delivering the
        // null intent handled above.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


}
