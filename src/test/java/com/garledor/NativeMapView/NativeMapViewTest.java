/*
 * Drives the NativeMapView plug-in through Shell.exec against a main activity whose GPS last known
 * location is set before each test. It checks what the plug-in adds to the activity's content
 * FrameLayout: the map, a distance strip with two labels, and the taps that grow and shrink the
 * map. Work posted to the main thread only appears after the main looper is idled, and height
 * changes only settle after idleMainLooper moves the clock on. The remote-control test instead
 * follows the AddressPicker activity the plug-in starts and the result sent back to it.
 */
package com.garledor.NativeMapView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garledor.AddressPicker.AddressPicker;
import com.google.android.gms.maps.MapView;
import com.tiny.shell.MainActivity;
import com.tiny.shell.Shell;
import com.tiny.shell.ShadowDeviceLocationManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NativeMapViewTest {

    /**
     * The tests expect a map of px(220) when collapsed and px(220) + px(150) when expanded, so
     * map_element_height is the amount it grows.
     */
    private static final String MAP = "{map_height: 200, business_latitude: 45.4781, business_longitude: 9.2274, map_element_height: 150}";

    private MainActivity main;
    private FrameLayout content;

    @Before
    public void startWithALastKnownLocation() {
        main = Shell.startMain();
        content = main.findViewById(android.R.id.content);
        // The device's position in every test but two; with the business at 45.4781, 9.2274 it is
        // 3.3 km away.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.4642);
        here.setLongitude(9.19);
        shadowOf(main.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /**
     * The first MapView child of the content view, or null once the map has been closed.
     */
    private MapView map() {
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof MapView) {
                return (MapView) content.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Texts of the TextView children in child order, so the strip's labels compare as one list
     * string.
     */
    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof TextView) {
                texts.add(((TextView) content.getChildAt(i)).getText().toString());
            }
        }
        return texts;
    }

    /**
     * Converts expected sizes from dp to pixels; at density 1, px(44) is 44.
     */
    private int px(int dp) {
        return Math.round(dp * main.getResources().getDisplayMetrics().density);
    }

    private void tap(View view) {
        // A down and an up at the same instant and the same spot, (10, 10) in the view, make a tap
        // with no movement.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /**
     * Shows the map and lets the posted work run. It then taps the map and moves the clock 400 ms,
     * so the map is returned expanded.
     */
    private MapView showAndExpand() throws Exception {
        Shell.exec(main, "NativeMapView", "showNativeMapView", MAP);
        shadowOf(Looper.getMainLooper()).idle();
        MapView map = map();
        tap(map);
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        return map;
    }

    @Test
    public void showAddsTheMapBelowTheBarWithTheDistanceStripAndGrowsOnTap() throws Exception {
        Shell.exec(main, "NativeMapView", "showNativeMapView", MAP);
        shadowOf(Looper.getMainLooper()).idle();

        MapView map = map();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) map.getLayoutParams();
        assertEquals(px(44), params.topMargin);
        assertEquals(px(220), map.getHeight());
        assertEquals("[Distance: 3.3 km, Directions >]", texts().toString());
        assertEquals(5, content.getChildCount()); // page, map, strip and the two labels
        // the camera fits both points
        assertEquals((45.4642 + 45.4781) / 2, map.getMap().getCameraPosition().target.latitude, 1e-9);
        assertEquals((9.19 + 9.2274) / 2, map.getMap().getCameraPosition().target.longitude, 1e-9);

        // Child 4 is the last label added, and clicking it starts a chooser wrapping a maps URL
        // from the device's point (saddr) to the business (daddr).
        content.getChildAt(4).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("http://maps.google.com/maps?saddr=45.4642,9.19&daddr=45.4781,9.2274",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());

        // Tapping grows the map by px(150) and takes away the strip and both labels, leaving only
        // the page and the map.
        tap(map);
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(px(220) + px(150), map.getHeight());
        assertEquals(2, content.getChildCount());
    }

    @Test
    public void isExpandedShrinksAnExpandedMapAndRestoresTheStrip() throws Exception {
        MapView map = showAndExpand();

        // Asking while expanded answers true and also shrinks the map: after 200 ms it is back to
        // px(220) with the strip restored, so the next question answers false. last() reads the
        // latest result the call sent.
        Shell.Answer expanded = Shell.exec(main, "NativeMapView", "isNativeMapViewExpanded", "{}");
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals("map_expanded_true", expanded.last().getStrMessage());
        assertEquals(px(220), map.getHeight());
        assertEquals("[Distance: 3.3 km, Directions >]", texts().toString());

        Shell.Answer collapsed = Shell.exec(main, "NativeMapView", "isNativeMapViewExpanded", "{}");
        assertEquals("map_expanded_false", collapsed.last().getStrMessage());
    }

    @Test
    public void closeRemovesTheMapAndItsOverlays() throws Exception {
        Shell.exec(main, "NativeMapView", "showNativeMapView", MAP);
        shadowOf(Looper.getMainLooper()).idle();

        // Closing takes effect without idling the looper: the map and its overlays are gone at
        // once and only the page is left.
        Shell.exec(main, "NativeMapView", "closeNativeMapView", "{}");

        assertNull(map());
        assertEquals(1, content.getChildCount());

        // shown again for another business, it measures again
        Shell.exec(main, "NativeMapView", "showNativeMapView", "{map_height: 200, business_latitude: 45.4652, business_longitude: 9.19, map_element_height: 150}");
        shadowOf(Looper.getMainLooper()).idle();
        // 45.4652 is 0.001 degrees north of the device, about 111 m. The strip therefore switches
        // from km to metres and measures to the new business, not the old one.
        assertEquals("[Distance: 111 m, Directions >]", texts().toString());
    }

    @Test
    public void remoteControlOpensTheAddressPickerAndAnswersWhatItSaved() throws Exception {
        // The shared start of the remote options; each call appends the is_new_geofence value and
        // the closing brace.
        String remote = "{is_remote_control: true, googleMapsKey: 'key', default_business_latitude: 1.5,"
                + " default_business_longitude: 2.5, business_latitude: 45.4781, business_longitude: 9.2274, is_new_geofence: ";
        Shell.Answer saved = Shell.exec(main, "NativeMapView", "showNativeMapView", remote + "false}");
        Intent picker = shadowOf(main).getNextStartedActivity();
        // For an existing geofence the picker opens on the business coordinates, and the maps key
        // is passed on as google_maps_key.
        assertEquals(AddressPicker.class.getName(), picker.getComponent().getClassName());
        assertEquals(45.4781, picker.getDoubleExtra("map_latitude", 0), 0);
        assertEquals(9.2274, picker.getDoubleExtra("map_longitude", 0), 0);
        assertEquals("key", picker.getStringExtra("google_maps_key"));

        // Result code 200 with latitude, longitude and address is answered as saved, with the
        // coordinates renamed business_latitude and business_longitude.
        shadowOf(main).receiveResult(picker, 200, new Intent().putExtra("latitude", 45.4)
                .putExtra("longitude", 9.1).putExtra("address", "Via Roma 1"));
        JSONObject answer = saved.json();
        assertEquals("saved", answer.getString("result"));
        assertEquals("Via Roma 1", answer.getString("address"));
        assertEquals(45.4, answer.getDouble("business_latitude"), 0);
        assertEquals(9.1, answer.getDouble("business_longitude"), 0);

        // For a new geofence the picker opens on the default coordinates instead, and result code
        // 201 is answered as an error.
        Shell.Answer failed = Shell.exec(main, "NativeMapView", "showNativeMapView", remote + "true}");
        picker = shadowOf(main).getNextStartedActivity();
        assertEquals(1.5, picker.getDoubleExtra("map_latitude", 0), 0);
        assertEquals(2.5, picker.getDoubleExtra("map_longitude", 0), 0);
        shadowOf(main).receiveResult(picker, 201, new Intent());
        assertEquals("error", failed.json().getString("result"));

        Shell.exec(main, "NativeMapView", "showNativeMapView", "{is_remote_control: true, is_new_geofence: true, default_business_latitude: 1.5, default_business_longitude: 2.5}");
        // With no googleMapsKey in the options, the extra is an empty string, not null.
        assertEquals("", shadowOf(main).getNextStartedActivity().getStringExtra("google_maps_key"));

        // With no coordinates at all, no activity is started and the plug-in answers with this
        // reason.
        Shell.Answer incomplete = Shell.exec(main, "NativeMapView", "showNativeMapView", "{is_remote_control: true}");
        assertEquals("Error in opening the address picker activity", incomplete.json().getString("reason"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void withoutALastKnownLocationTheMapShowsWithoutTheStrip() throws Exception {
        // Clears the GPS location set before the test, so the plug-in has no device position.
        shadowOf(main.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);

        Shell.exec(main, "NativeMapView", "showNativeMapView", MAP);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(px(220), map().getHeight());
        // No distance can be measured, so no strip or labels are added and only the page and the
        // map remain.
        assertEquals(2, content.getChildCount());
    }

    @Test
    @Config(shadows = ShadowDeviceLocationManager.class)
    public void withEveryLocationProviderOffTheMapStillShowsTheBusinessAndGrowsOnTap() throws Exception {
        // ShadowDeviceLocationManager throws on a null provider as a device does, so this test
        // fails if the plug-in asks for the last location of a null provider once every provider
        // is off.
        LocationManager locationManager = main.getSystemService(LocationManager.class);
        for (String provider : locationManager.getAllProviders()) {
            shadowOf(locationManager).setProviderEnabled(provider, false);
        }

        MapView map = showAndExpand();

        assertEquals(px(220) + px(150), map.getHeight());
    }

    @Test
    public void distanceIsInMetresUnderOneKilometre() {
        // 0.001 degrees of latitude are about 111 m
        assertEquals("111 m", new NativeMapDistance().getDistanceBetweenTwoPoint(45.0, 9.0, 45.001, 9.0));
    }
}
