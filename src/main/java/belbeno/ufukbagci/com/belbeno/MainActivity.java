/*
 * Shows a flashlight screen with a power toggle and a six-colour palette, and drives
 * Flashlight_service through intents. On Android M and later the stored colour is painted first,
 * and CAMERA permission is requested before init_2 runs; on older versions init_2 runs directly.
 * init_2 starts the service with ACTION_FLASH_SERVICE_START, loads stored settings, switches the
 * flash on and wires the taps. Those taps send ACTION_FLASH_ON or ACTION_FLASH_OFF through the
 * same serviceIntent. The static isFlashOn tracks the toggle and Flashlight_service.cameraStatus
 * gates it. The chosen colour is stored under "myColor" as a colour resource id and reapplied at
 * start.
 */
package belbeno.ufukbagci.com.belbeno;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

public class MainActivity extends AppCompatActivity {

    /**
     * Holds a colour resource id, not a colour value; selected_color_palette compares it against
     * the R.color ids.
     */
    public static int myColor;
    private FlashlightSettings mFlashlightSettings;
    /**
     * Launch counter for the rate dialog, loaded in loadPreferences and incremented in init_2.
     */
    public static int powerCount=0;
    public static boolean isFlashOn,firstRun;
    private boolean rate;
    RelativeLayout activity_main;
    ImageButton powerButton,flashlight,color_purple,color_pink,color_orange,color_amber;
    ImageButton color_blue,color_teal;
    SlidingDrawer simpleSlidingDrawer ;
    /**
     * Created only in init_2, so turnOnFlash, turnOffFlash and the tap listeners rely on init_2
     * having run; its action is rewritten before each startService.
     */
    private Intent serviceIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        init();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // Paints the stored colour (teal when none is stored), so init_2 loads the same choice.
            myColor = mFlashlightSettings.getInt("myColor",R.color.teal);
            flashlight.setImageBitmap(drawable_paint(myColor));
            selected_color_palette(myColor);
            // init_2 runs only after the permission is granted, either here or in
            // onRequestPermissionsResult; the pre-M branch skips the request.
            getCameraPermission();

        }else init_2();

    }

    //Init
    private void init(){
        // Obtained first because drawable_paint and the colour listeners below write to it.
        mFlashlightSettings = FlashlightSettings.getInstance(getApplicationContext());
        simpleSlidingDrawer = (SlidingDrawer) findViewById(R.id.simpleSlidingDrawer);
        activity_main=(RelativeLayout)findViewById(R.id.activity_main);
        powerButton 	= (ImageButton) findViewById(R.id.powerButton);
        flashlight 		= (ImageButton) findViewById(R.id.flashlight);
        color_teal 		= (ImageButton) findViewById(R.id.color_teal);
        color_blue 		= (ImageButton) findViewById(R.id.color_blue);
        color_amber     = (ImageButton) findViewById(R.id.color_amber);
        color_orange    = (ImageButton) findViewById(R.id.color_orange);
        color_pink      = (ImageButton) findViewById(R.id.color_pink);
        color_purple    = (ImageButton) findViewById(R.id.color_purple);


        // Each colour button repaints and stores the choice through drawable_paint, then moves the
        // tick mark with selected_color_palette.
        color_teal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flashlight.setImageBitmap(drawable_paint(R.color.teal));
                selected_color_palette(R.color.teal);
            }
        });
        color_blue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flashlight.setImageBitmap(drawable_paint(R.color.blue));
                selected_color_palette(R.color.blue);
            }
        });
        color_amber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flashlight.setImageBitmap(drawable_paint(R.color.amber));
                selected_color_palette(R.color.amber);
            }
        });
        color_orange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                flashlight.setImageBitmap(drawable_paint(R.color.orange));
                selected_color_palette(R.color.orange);
            }
        });

        color_pink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                flashlight.setImageBitmap(drawable_paint(R.color.pink));
                selected_color_palette(R.color.pink);
            }
        });

        color_purple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                flashlight.setImageBitmap(drawable_paint(R.color.purple));
                selected_color_palette(R.color.purple);
            }
        });
    }//end init

    public void init_2(){
        // Starting with the START action makes the service run onCreate and open the camera before
        // ACTION_FLASH_ON arrives; later ON and OFF requests reuse this intent.
        serviceIntent = new Intent(this,Flashlight_service.class);
        serviceIntent.setAction(Flashlight_service.ACTION_FLASH_SERVICE_START);
        startService(serviceIntent);

        loadPreferences();
        flashlight.setImageBitmap(drawable_paint(myColor));
        selected_color_palette(myColor);
        // The flash is switched on at every launch before any tap, without checking cameraStatus,
        // so isFlashOn starts true.
        turnOnFlash();

        //RATE SCREEN
        if (rate){
            // Worked count: with 4 stored, 5 is written and read back, 5 % 5 is 0, so the counter
            // resets to 0 and the dialog shows. Starting from 0, it shows on every fifth launch
            // while rate is true.
            mFlashlightSettings.putInt("powerCount", powerCount + 1);
            powerCount = mFlashlightSettings.getInt("powerCount", 0);
            if (powerCount % 5 == 0) {
                mFlashlightSettings.putInt("powerCount", 0); //Sıfırladık
                rate_screen();
            }
        }

        //Buton Click
        powerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing once the service failed to open the camera; otherwise they flip
                // between ON and OFF based on isFlashOn.
                if (Flashlight_service.cameraStatus){
                    if (isFlashOn) {
                        turnOffFlash();
                    } else {
                        turnOnFlash();
                    }
                }

                if (simpleSlidingDrawer.isOpened()){
                    // On a drawer that is already open, animateOpen() slides it shut.
                    simpleSlidingDrawer.animateOpen();
                }

            }
        });
        // A tap anywhere on the background does the same as the power button.
        activity_main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Flashlight_service.cameraStatus){
                    if (isFlashOn) {
                        turnOffFlash();
                    } else {
                        turnOnFlash();
                    }
                }
                if (simpleSlidingDrawer.isOpened()){
                    simpleSlidingDrawer.animateOpen();
                }

            }
        });

    }

    //Oyla
    private void rate_screen(){
        // Built from a custom layout with no dialog buttons; both the star row and btn_simdi lead
        // to go_rate.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(R.layout.alert_dialog_design,null);

        LinearLayout linear_stars = (LinearLayout)view.findViewById(R.id.linear_stars);
        TextView btn_simdi = (TextView)view.findViewById(R.id.btn_simdi);

        linear_stars.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                go_rate();
                // Returning false leaves the touch unconsumed; go_rate runs for each touch event
                // the row receives.
                return false;
            }
        });
        btn_simdi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                go_rate();
            }
        });


        builder.setView(view);
        AlertDialog diag = builder.create();
        diag.show();
    }
    private void go_rate(){
        final String appPackageName = getPackageName();
        try {
            // rate is stored false before launching, so later launches skip the counter and the
            // dialog.
            mFlashlightSettings.putBoolean("rate", false);
            // The market scheme is handled by the store app; when nothing handles it,
            // ActivityNotFoundException falls back to the web page.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(
                            "market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id="
                            + appPackageName)));
        }
        // finish leads to onDestroy, which stops the service and so releases the camera.
        finish();
    }
    //end Oyla

    //turnOnFlash - turnOffFlash
    public void turnOnFlash() {
        // The state flips before the service acts; FLAG_KEEP_SCREEN_ON keeps the display awake
        // while this window is shown with the flash on.
        isFlashOn = true;
        serviceIntent.setAction(Flashlight_service.ACTION_FLASH_ON);
        startService(serviceIntent);
        powerButton.setImageResource(R.drawable.switch_on);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }
    public void turnOffFlash() {
        // Reverses turnOnFlash; clearing FLAG_KEEP_SCREEN_ON lets the screen time out again.
        isFlashOn = false;
        powerButton.setImageResource(R.drawable.switch_off);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        serviceIntent.setAction(Flashlight_service.ACTION_FLASH_OFF);
        startService(serviceIntent);

    }


    //Kamera izni
    private void getCameraPermission(){
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                ==  PackageManager.PERMISSION_GRANTED){
            init_2();

        }else{
            // The request code 67 must match the case handled in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA},67);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case 67:
            {
                // an interrupted request returns no results
                if(grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
                    init_2();

                } else {
                    // Without camera permission the activity closes; init_2 never ran, so
                    // serviceIntent is still null and onDestroy skips stopService.
                    finish();

                }
                return;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void loadPreferences() {
        myColor = mFlashlightSettings.getInt("myColor",R.color.teal);
        powerCount = mFlashlightSettings.getInt("powerCount", 0);
        rate = mFlashlightSettings.getBoolean("rate", true);

        firstRun = mFlashlightSettings.getBoolean("firstRun", true);
        if(firstRun){
            // On the first launch the palette drawer opens once to show it, and the flag is stored
            // false right away.
            simpleSlidingDrawer.animateOpen();
            mFlashlightSettings.putBoolean("firstRun", false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Stopping the service runs its onDestroy, which releases the camera and any held wake
            // lock.
            if (serviceIntent!= null)  stopService(serviceIntent);
            finish();
        } catch (Exception e) { 	}
    }

    /**
     * Besides returning the bitmap, this tints the status bar on Lollipop and later, stores
     * mColorCode under "myColor" and refreshes the static myColor. The result is the flashlight
     * drawable recoloured with the colour value that mColorCode resolves to.
     */
    public Bitmap drawable_paint(int mColorCode){
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(getResources().getColor(mColorCode));
            }
        } //end try
        catch (Exception e){ }
        mFlashlightSettings.putInt("myColor", mColorCode);
        myColor = mFlashlightSettings.getInt("myColor",R.color.teal);


        Drawable flashlightDrawable = getResources().getDrawable(R.drawable.flashlight);
        Bitmap flashlightBitmap = Util.convertDrawableToBitmap(flashlightDrawable);

        return Util.changeImageColor(flashlightBitmap, getResources().getColor(mColorCode));

    }//end drawable

    /**
     * At most one button gets the ic_ok image, the one whose colour id equals myColor; the rest
     * are cleared. An id matching none of the six leaves every button blank.
     */
    public void selected_color_palette(int myColor){
        int color =android.R.color.transparent;
        int drawable =R.drawable.ic_ok;

        color_teal.setImageResource(myColor==R.color.teal ? drawable : color);
        color_blue.setImageResource(myColor==R.color.blue ? drawable : color);
        color_amber.setImageResource(myColor==R.color.amber ? drawable : color);
        color_orange.setImageResource(myColor==R.color.orange ? drawable : color);
        color_pink.setImageResource(myColor==R.color.pink ? drawable : color);
        color_purple.setImageResource(myColor==R.color.purple ? drawable : color);

    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        try {
            // Below Honeycomb the flash is turned off and the service stopped here; on later
            // versions super.onBackPressed finishes the activity and onDestroy stops the service.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                turnOffFlash();
                if (serviceIntent!= null)  stopService(serviceIntent);
                finish();
            }
        } //end try
        catch (Exception e){ }

    }

}
