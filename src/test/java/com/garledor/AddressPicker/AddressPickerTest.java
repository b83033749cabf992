/*
 * Drives AddressPicker under Robolectric against a local geocoding stub, which is started before
 * each test and stopped after it. Each test opens the picker with starting coordinates, as
 * NativeMapView does. It then acts through the search field, the map, the centre button or the
 * save button. It checks the result intent: code 200 with latitude, longitude and address on save,
 * or code 201 with a reason when started without extras. Main-looper work queued by an action is
 * run with idle before its effects are checked.
 */
package com.garledor.AddressPicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;
import com.tiny.shell.R;
import com.tiny.shell.ShadowDeviceLocationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.geocoding.GeocodingServer;

@RunWith(RobolectricTestRunner.class)
public class AddressPickerTest {

    private static final String DUOMO = "Piazza del Duomo, 20122 Milano MI, Italy";

    private HttpServer geocoding;

    @Before
    public void startGeocoding() throws Exception {
        // A new stub for each test keeps server state from leaking between tests.
        geocoding = GeocodingServer.start();
    }

    @After
    public void stopGeocoding() {
        // A delay of 0 stops the stub at once, without waiting for open exchanges.
        geocoding.stop(0);
    }

    /** Started as NativeMapView starts it, then the map loads. */
    private AddressPicker open(double latitude, double longitude) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddressPicker.class)
                .putExtra("map_latitude", latitude).putExtra("map_longitude", longitude).putExtra("google_maps_key", "");
        // setup takes the activity through create, start and resume. idle then runs the work those
        // steps posted to the main looper, such as the map loading.
        AddressPicker picker = Robolectric.buildActivity(AddressPicker.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    private static Intent save(AddressPicker picker) {
        picker.findViewById(R.id.save_geofence_location).performClick();
        // 200 is the picker's own success code, not Activity.RESULT_OK.
        assertEquals(200, shadowOf(picker).getResultCode());
        return shadowOf(picker).getResultIntent();
    }

    private static void assertSaved(AddressPicker picker, double latitude, double longitude, String address) {
        Intent result = save(picker);
        // Absent extras default to 0, and no saved point here expects 0. A missing extra therefore
        // fails the comparison rather than passing by chance.
        assertEquals(latitude, result.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(longitude, result.getDoubleExtra("longitude", 0), 1e-9);
        assertEquals(address, result.getStringExtra("address"));
    }

    private static String alert() {
        // Only the newest alert dialog is read, so this must be called right after the action that
        // shows the alert.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void presetCoordinatesAreReverseGeocodedAndSaved() {
        // The stub reverse geocodes this point near Milan's cathedral to DUOMO.
        AddressPicker picker = open(45.4642, 9.19);

        assertSaved(picker, 45.4642, 9.19, DUOMO);
        // A successful save also finishes the picker.
        assertTrue(picker.isFinishing());
    }

    @Test
    public void aTypedAddressIsFoundByButtonOrEnterAndAnUnknownOneIsNotCorrect() {
        AddressPicker picker = open(45.4642, 9.19);
        EditText search = (EditText) picker.findViewById(R.id.searchAddressText);

        search.setText("colosseo");
        picker.findViewById(R.id.searchAddressButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A successful search empties the search field.
        assertEquals("", search.getText().toString());
        assertSaved(picker, 41.8902102, 12.4922309, "Piazza del Colosseo, 00184 Roma RM, Italy");

        search.setText("westminster");
        // Enter runs the same search as the button. The picker is reused, so each save returns the
        // point chosen most recently.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertSaved(picker, 51.5007292, -0.1246254, "Westminster, London SW1A 0AA, UK");

        search.setText("atlantis");
        picker.findViewById(R.id.searchAddressButton).performClick();
        // The stub has no match for this text, so the picker shows this alert instead of moving
        // the point.
        assertEquals("The location that your searching is not correct. Please try again!", alert());
    }

    @Test
    public void aTapOnTheMapSelectsTheReverseGeocodedPoint() {
        AddressPicker picker = open(45.4642, 9.19);
        // Touches go to the map fragment's view, not to the activity's root view.
        View map = picker.getFragmentManager().findFragmentById(R.id.addressPickerMapView).getView();

        // a tap up and left of the centre, inside the 500 m box the camera shows
        long now = SystemClock.uptimeMillis();
        // A quarter of the way in from the top left lies north and west of the centre. The bounds
        // below are the edges of the 500 m box. Its 250 m half-width is about 0.0023° of latitude,
        // giving 45.4665. At this latitude it is about 0.0032° of longitude, giving 9.1868.
        float x = map.getWidth() / 4f, y = map.getHeight() / 4f;
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));

        Intent saved = save(picker);
        double latitude = saved.getDoubleExtra("latitude", 0), longitude = saved.getDoubleExtra("longitude", 0);
        // The message prints the saved point, so a failure shows where the tap landed.
        assertTrue(latitude + "," + longitude, latitude > 45.4642 && latitude < 45.4665 && longitude < 9.19 && longitude > 9.1868);
        assertEquals(DUOMO, saved.getStringExtra("address"));
    }

    @Test
    @Config(shadows = ShadowDeviceLocationManager.class)
    public void theCentreButtonSelectsTheLastKnownLocationOnceLocationIsAllowed() {
        AddressPicker picker = open(41.9, 12.5);
        picker.findViewById(R.id.centerLocationButton).performClick();
        // The first tap, without permission, only requests fine location with request code 99.
        assertEquals(99, shadowOf(picker).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(picker).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // with every provider off there is no location to select
        LocationManager locationManager = picker.getSystemService(LocationManager.class);
        // Every provider is turned off, so this tap has permission but no location to use. The
        // final save proves nothing was taken from it.
        for (String provider : locationManager.getAllProviders()) {
            shadowOf(locationManager).setProviderEnabled(provider, false);
        }
        picker.findViewById(R.id.centerLocationButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only GPS is turned back on, and it is given a last known fix in London for the next tap
        // to select.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5);
        here.setLongitude(-0.12);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        picker.findViewById(R.id.centerLocationButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The stub reverse geocodes 51.5, -0.12 to Westminster.
        assertSaved(picker, 51.5, -0.12, "Westminster, London SW1A 0AA, UK");
    }

    @Test
    public void saveWithNothingChosenAsksForALocation() {
        // Opened at 0, 0, the picker treats nothing as chosen, so saving shows an alert and leaves
        // the activity open.
        AddressPicker picker = open(0, 0);

        picker.findViewById(R.id.save_geofence_location).performClick();

        assertEquals("Please, select a valid location before to save!", alert());
        assertFalse(picker.isFinishing());
    }

    @Test
    public void withoutExtrasItEndsWithAnError() {
        // finish() in onCreate ends the activity before it is shown, so only create runs
        AddressPicker picker = Robolectric.buildActivity(AddressPicker.class,
                new Intent(RuntimeEnvironment.getApplication(), AddressPicker.class)).create().get();

        assertTrue(picker.isFinishing());
        // 201 is the picker's error code. The reason is read from the extra named reasong, spelled
        // exactly as the picker writes it.
        assertEquals(201, shadowOf(picker).getResultCode());
        assertEquals("No params has been sent with the intent request", shadowOf(picker).getResultIntent().getStringExtra("reasong"));
    }
}
