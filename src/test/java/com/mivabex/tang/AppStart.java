/*
 * Runs the app's start-up path under Robolectric as a single test. It fakes a GPS fix and a
 * geocoder answer, builds the splash screen and follows the intent it starts to the desktop. It
 * then prints every visible text and writes a PNG of the laid-out desktop. The main looper is
 * advanced one simulated second after each screen so their delayed posts run. Native graphics and
 * a fixed 360 by 640 dp xxhdpi screen give the drawing real pixels of a known size.
 */
package com.mivabex.tang;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.services.core.GeocoderSupport;
import com.mivabex.tang.ui.login.SplashActivity;
import com.mivabex.tang.ui.main.DesktopActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The start (README): the stand-in server on loopback, then the launcher SplashActivity, which goes
 * on by itself to the desktop. Prints what the desktop shows and saves target/desktop.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        System.out.println("stand-in server at " + server.getBaseUrl());
        // The device stands near the server's couriers (Hangzhou), so the map locates itself.
        ShadowLocationManager location = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.2741);
        here.setLongitude(120.1551);
        here.setTime(System.currentTimeMillis());
        location.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Address place = new Address(Locale.CHINA);
        place.setFeatureName("武林广场");
        // Sets the single address that the shadowed geocoder returns for location lookups.
        shadowOf(GeocoderSupport.geocoder(RuntimeEnvironment.getApplication())).setFromLocation(Arrays.asList(place));
        // setup() runs the activity through create, start, resume and visible, so anything the
        // splash posts in those callbacks is queued.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // One simulated second lets the splash's delayed work run, after which it has started its
        // next activity.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The desktop is built from the very intent the splash sent, so any extras it carries are
        // kept.
        DesktopActivity desktop = Robolectric.buildActivity(DesktopActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View root = desktop.getWindow().getDecorView();
        System.out.println("The desktop shows:");
        print(root);
        for (int pass = 0; pass < 2; pass++) { // a device lays out again after the banner's resize
            // requestLayout marks the desktop view dirty, so the forced measure and layout below
            // really redo it at the root's current size.
            desktop.findViewById(R.id.desktop_view).requestLayout();
            root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
            root.layout(0, 0, root.getWidth(), root.getHeight());
        }
        // ARGB_8888 at the root's own size, so the PNG matches the laid-out window pixel for
        // pixel.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The target directory must already exist under the working directory; otherwise
        // FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/desktop.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/desktop.png");
    }

    /**
     * Depth-first over the view tree in child order, printing non-empty texts. A view that is not
     * VISIBLE hides its whole subtree.
     */
    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
