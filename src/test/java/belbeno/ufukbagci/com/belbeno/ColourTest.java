/*
 * Checks that choosing a colour button paints the flashlight shape and the status bar in that
 * colour and puts the tick on that button alone. It also checks that the colour is saved under
 * "myColor" and shown again on the next launch. Each test drives the app through Phone's boot,
 * launch, tap and back.
 */
package belbeno.ufukbagci.com.belbeno;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageButton;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode makes Robolectric really draw bitmaps, so the tinted pixels can be read
 * back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColourTest {

    @Before
    public void boot() {
        Phone.boot(true, true);
    }

    /** Checks that the screen shows the colour: the shape, the status bar and the one mark. */
    private static void assertShows(MainActivity activity, int color) {
        // The colour is passed as a resource id and turned into an ARGB int for the pixel
        // comparisons.
        int argb = activity.getResources().getColor(color);
        Bitmap image = ((BitmapDrawable) activity.flashlight.getDrawable()).getBitmap();
        // Exact equality needs a fully opaque pixel at this point, half the width across and three
        // quarters down, because SRC_IN scales the colour by the pixel's alpha.
        assertEquals(argb, image.getPixel(image.getWidth() / 2, image.getHeight() * 3 / 4));
        assertEquals(0, image.getPixel(0, image.getHeight() - 1)); // around the shape
        assertEquals(argb, activity.getWindow().getStatusBarColor());
        ImageButton[] buttons = {activity.color_teal, activity.color_blue, activity.color_amber,
                activity.color_orange, activity.color_pink, activity.color_purple};
        int[] colors = {R.color.teal, R.color.blue, R.color.amber, R.color.orange, R.color.pink,
                R.color.purple};
        // Buttons and colours pair up by index, so only the button whose colour matches may show
        // ic_ok and the rest must show transparent.
        for (int i = 0; i < buttons.length; i++) {
            assertEquals(colors[i] == color ? R.drawable.ic_ok : android.R.color.transparent,
                    shadowOf(buttons[i].getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void aChosenColourPaintsAndMarksAndASecondMovesTheMark() throws Exception {
        MainActivity activity = Phone.launch().get();
        // Teal is what a fresh install shows before any choice.
        assertShows(activity, R.color.teal);

        Phone.tap(activity.color_blue);
        assertShows(activity, R.color.blue);
        assertEquals(R.color.blue, FlashlightSettings.getInstance(activity).getInt("myColor", 0));

        Phone.tap(activity.color_pink);
        assertShows(activity, R.color.pink);
    }

    @Test
    public void theNextLaunchShowsTheSavedColour() throws Exception {
        ActivityController<MainActivity> first = Phone.launch();
        Phone.tap(first.get().color_purple);
        // Back finishes and destroys the first activity, so the new launch can only know purple
        // from the stored setting.
        Phone.back(first);
        assertShows(Phone.launch().get(), R.color.purple);
    }
}
