/*
 * Lets the user pick a geofence centre on a Google map and hands it back to the calling activity
 * as an intent result. onCreate reads the starting coordinates and an optional Maps key from the
 * intent extras, looks up the views and prepares the map. Once the map has loaded, it either
 * reverse-geocodes the given point or, when that point is 0,0, falls back to the device's last
 * known location after a permission check. Address search, map taps and the centre button each
 * call GeocoderUtility synchronously. On a 'success' result they overwrite the shared
 * globalLatitude, globalLongitude and globalAddress fields, redraw a single marker and zoom to a
 * square of about 500 m. The save button returns those fields with result code 200, while a
 * failure reading the extras returns code 201.
 */
package com.garledor.AddressPicker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.estimote.sdk.internal.Preconditions;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;
import com.tiny.shell.R;

import org.json.JSONObject;

/**
 * Every handler here runs on the main thread, so each geocoding call it makes blocks the UI until
 * the HTTP request finishes or times out.
 */
public class AddressPicker extends AppCompatActivity {

    /**
     * Set in initializeUIComponents; every map change goes through getMapAsync on it, so it must
     * be looked up before setupMapViewLocation runs.
     */
    private MapFragment mapFragment;
    /**
     * Current selection shared by all handlers: set from the intent, then replaced only after a
     * successful geocoding response, and read by the save button. The exact pair 0,0 is treated as
     * 'no location yet'.
     */
    private Double globalLatitude;
    private Double globalLongitude;
    /**
     * Formatted address of the selection; stays null until a geocoding call succeeds.
     */
    private String globalAddress;
    private ImageButton searchImageButton;
    private ImageButton showCurrentLocation;
    private EditText searchAddressText;
    /**
     * Maps web-service key passed on every GeocoderUtility call.
     */
    private String googleMapsKey;

    // Override Activity Lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addresspicker);

        // Order matters: the extras must be read before setupMapViewLocation captures the
        // coordinates, and the views must be looked up before any listener is attached to them.
        setupActionBar();
        setupGlobalVariable();
        initializeUIComponents();
        // The coordinates are passed by value here, but the map-load callback tests the fields for
        // 0,0; before any search or tap both hold the same intent values.
        setupMapViewLocation(globalLatitude, globalLongitude);
        // Shows the tap hint only on the first open, independently of whether the map has loaded.
        checkIfFirstTime();

        // Setup Event Listener
        setupButtonEventListener();
        setupCenterLocationButtonListener();
        setupSearchAddresTextKeyEvent();
    }

    private void checkIfFirstTime() {

        // getPreferences is private to this activity, so the flag is not shared with other
        // screens.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        // Defaults to false, so a fresh install with no stored flag counts as the first open.
        boolean firstTime = settings.getBoolean("is_first_map_open", false);

        if (!firstTime) {

            // -- Display Alert View -- //
            String alertMessage = "Tap on the desired location on the map to move the pin.";
            showAndroidAlertView(alertMessage, false);

            // save the firstTime Boolean into SharedPreferences
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("is_first_map_open", true);
            // commit writes synchronously, so the hint is not shown again even if the activity is
            // recreated right away.
            editor.commit();
        }
    }

    private void setupActionBar() {
        try {
            // getSupportActionBar can return null; the NullPointerException is swallowed, which
            // leaves the default title and skips attaching the save listener.
            this.getSupportActionBar().setDisplayShowCustomEnabled(true);
            this.getSupportActionBar().setTitle("Geofence Location");
            this.getSupportActionBar().setCustomView(R.layout.addresspickertoolbar);

            // Must follow setCustomView, because the save button lives in the custom toolbar
            // layout and findViewById cannot find it before that view is attached.
            addSaveButtonClickEvent();
        }
        catch (NullPointerException e){

        }
    }

    private void addSaveButtonClickEvent() {
        Button saveButton = (Button)findViewById(R.id.save_geofence_location);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With the selection still at 0,0 and no address yet (null), an error dialog is
                // shown instead of returning; in the other branch the current selection is
                // returned as it stands.
                if ((globalLatitude == 0 && globalLongitude == 0) && (globalAddress == null || globalAddress.length() != 0)) {
                    showAndroidAlertView("Please, select a valid location before to save!",true);
                } else {
                    // Return the location to the parent activity
                    sendActivitySuccessResult(globalLatitude, globalLongitude, globalAddress);
                }
            }
        });
    }

    private void setupGlobalVariable( ) {
        try {
            // Caller contract: map_latitude and map_longitude as doubles, plus an optional
            // google_maps_key string.
            Bundle params = getIntent().getExtras();

            Preconditions.checkNotNull(params, "No params has been sent with the intent request");

            // Bundle.getDouble returns 0.0 for a missing key, so an absent coordinate arrives as
            // 0; with both at 0 the map later falls back to the current location.
            Double lat = params.getDouble("map_latitude");
            Preconditions.checkNotNull(lat, "No latitude has been sent with the intent request");
            globalLatitude = lat;

            Double lon = params.getDouble("map_longitude");
            Preconditions.checkNotNull(lon, "No longitude has been sent with the intent request");
            globalLongitude = lon;

            String mapKey = params.getString("google_maps_key");

            // A null key and a zero-length key both become the empty string, which GeocoderUtility
            // treats as 'send no key'.
            if (mapKey != null && mapKey.length() > 0) {
                googleMapsKey = mapKey;
            } else {
                googleMapsKey = "";
            }

        } catch (Exception e) {
            // With no extras at all, the lookups above throw and the activity finishes with result
            // code 201; onCreate still runs to its end after this returns.
            sendActivityErrorResult(e.getMessage());
        }
    }

    private void initializeUIComponents() {
        // These IDs come from R.layout.addresspicker, so this must run after setContentView.
        searchImageButton = (ImageButton)findViewById(R.id.searchAddressButton);
        searchAddressText = (EditText)findViewById(R.id.searchAddressText);
        mapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.addressPickerMapView);
        showCurrentLocation = (ImageButton)findViewById(R.id.centerLocationButton);

    }

    /**
     * Enter in the search field mirrors the search button: geocode the typed text, make it the
     * selection, redraw the marker, clear the field and hide the keyboard.
     */
    private void setupSearchAddresTextKeyEvent() {

        searchAddressText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {

                // && binds tighter than ||, so the Enter test needs both ACTION_DOWN and
                // KEYCODE_ENTER; requiring the down action keeps one key press from searching
                // twice, once on down and once on up.
                if (keyCode == EditorInfo.IME_ACTION_SEARCH ||
                        keyCode == EditorInfo.IME_ACTION_DONE ||
                        event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                    String textToSearch = searchAddressText.getText().toString();

                    GeocoderUtility geocoderUtility = new GeocoderUtility();
                    // Blocking HTTP request; the returned object's 'result' is 'success' or
                    // 'error', and on success it also carries latitude, longitude and
                    // formatted_address.
                    final JSONObject addressResult = geocoderUtility.getLatLngFromAddress(textToSearch, googleMapsKey);
                    try {
                        // A null return makes this throw, and the empty catch below swallows it,
                        // so nothing visible happens.
                        String result = addressResult.getString("result");

                        if (!result.equals("success")) {
                            String alertMessage = "The location that your searching is not correct. Please try again!";
                            showAndroidAlertView(alertMessage, true);
                        }
                        else {
                            // Get the value of the JSON Object
                            final LatLng newLatLng = new LatLng(addressResult.getDouble("latitude"), addressResult.getDouble("longitude"));
                            final String formattedAddress = addressResult.getString("formatted_address");

                            if (newLatLng != null) {
                                // The fields are updated before the map callback runs, so an
                                // immediate save already returns the new point.
                                globalLatitude = newLatLng.latitude;
                                globalLongitude = newLatLng.longitude;
                                globalAddress = formattedAddress;

                                // The callback runs later on the main thread; inside it the marker
                                // snippet is read from the search field before the field is
                                // cleared, so it shows the typed text rather than the formatted
                                // address.
                                mapFragment.getMapAsync(new OnMapReadyCallback() {
                                    @Override
                                    public void onMapReady(GoogleMap googleMap) {

                                        // Clear old marker
                                        googleMap.clear();

                                        // Add a new marker
                                        Marker newMarker = googleMap.addMarker(new MarkerOptions().title("Geofence Center").snippet(searchAddressText.getText().toString()).position(newLatLng));
                                        newMarker.showInfoWindow();

                                        // Center map location to the new one
                                        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(getBoundsRadius(newLatLng, 250), 300);
                                        googleMap.animateCamera(cameraUpdate);

                                        // Clear EditText Search Field
                                        searchAddressText.setText("");
                                    }
                                });
                            }

                            // Runs whether or not the map callback has fired yet.
                            searchEditBoxLostFocus(AddressPicker.this, view);
                        }
                    }
                    catch (Exception e) {

                    }
                }
                // Returning false lets the EditText also handle the key as usual.
                return false;
            }
        });
    }

    /**
     * Configures the map once it is ready and registers two handlers: the load callback that shows
     * the starting point, and the tap handler that moves the selection.
     */
    private void setupMapViewLocation(final Double lat, final Double lon) {

        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {

                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                googleMap.getUiSettings().setCompassEnabled(false);
                googleMap.getUiSettings().setRotateGesturesEnabled(true);
                googleMap.getUiSettings().setTiltGesturesEnabled(false);

                // On Map load event listerner
                googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {

                        // 0,0 is the 'no starting point' case, which shows the device location
                        // instead of geocoding the intent point.
                        if (globalLatitude == 0 && globalLongitude == 0) {
                            // Check for Location Permission for Android 6.0 or grater
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // From API 23 location access is granted at run time, so it is
                                // checked first; when it is missing, the request goes out and
                                // onRequestPermissionsResult does the centring once it is granted.
                                if (ContextCompat.checkSelfPermission(AddressPicker.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                                    // We have location permission, so center the map on the current location of the user
                                    setupMapOnCurrentLocation();

                                } else {
                                    // We don't have location Permission, so we request the user to give the permission
                                    checkLocationPermission();
                                }

                            } else {
                                // Center the map in the curren location
                                setupMapOnCurrentLocation();
                            }


                        } else {
                            // Reverse-geocodes the intent coordinates; on an 'error' result the
                            // map keeps its default view, and the fields keep the raw coordinates
                            // with a null address.
                            GeocoderUtility geocoderUtility = new GeocoderUtility();

                            final JSONObject addressResult = geocoderUtility.getAddressFromLatLng(new LatLng(lat, lon), googleMapsKey);
                            try {

                                String result = addressResult.getString("result");

                                if (result.equals("success")) {
                                    // Get the address
                                    String formattedAddress = addressResult.getString("formatted_address");

                                    // Clear old marker
                                    googleMap.clear();

                                    // Save the global variable
                                    globalLatitude = lat;
                                    globalLongitude = lon;
                                    globalAddress = formattedAddress;

                                    // Add map marker
                                    Marker businessMarker = googleMap.addMarker(new MarkerOptions().title("Geofence center").snippet(globalAddress).position(new LatLng(lat, lon)));
                                    businessMarker.showInfoWindow();

                                    // Move and animate the map
                                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(getBoundsRadius(new LatLng(lat, lon), 250), 300);
                                    googleMap.animateCamera(cameraUpdate);

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

                // A tap moves the selection only when reverse geocoding succeeds; a failed lookup
                // leaves the old marker, fields and camera untouched.
                googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

                    @Override
                    public void onMapClick(final LatLng latLng) {

                        GeocoderUtility geocoderUtility = new GeocoderUtility();

                        final JSONObject addressResult = geocoderUtility.getAddressFromLatLng(latLng, googleMapsKey);
                        try {

                            String result = addressResult.getString("result");

                            if (result.equals("success")) {
                                // Get the address
                                String formattedAddress = addressResult.getString("formatted_address");

                                // Clear old marker
                                googleMap.clear();

                                // Save the global variable
                                globalLatitude = latLng.latitude;
                                globalLongitude = latLng.longitude;
                                globalAddress = formattedAddress;

                                // Add map marker
                                Marker geofenceMarker = googleMap.addMarker(new MarkerOptions().title("Geofence center").snippet(formattedAddress).position(latLng));
                                geofenceMarker.showInfoWindow();

                                // Move and animate the map
                                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(getBoundsRadius(latLng, 250), 300);
                                googleMap.animateCamera(cameraUpdate);

                                // Hides the keyboard through the root layout's window token, since
                                // a map tap has no text view to hand over.
                                searchEditBoxLostFocus(AddressPicker.this, getWindow().getDecorView().findViewById(R.id.addresspicker));
                            }
                        } catch (Exception e) {

                        }
                    }
                });
            }
        });
    }

    /**
     * Search button: same flow as Enter in the search field; a status other than OK from the
     * service, or a network failure, ends in the 'not correct' dialog.
     */
    private void setupButtonEventListener() {

        searchImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String textToSearch = searchAddressText.getText().toString();

                GeocoderUtility geocoderUtility = new GeocoderUtility();
                final JSONObject addressResult = geocoderUtility.getLatLngFromAddress(textToSearch, googleMapsKey);
                try {
                    String result = addressResult.getString("result");

                    if (!result.equals("success")) {
                        String alertMessage = "The location that your searching is not correct. Please try again!";
                        showAndroidAlertView(alertMessage, true);
                    }
                    else {
                        // Get the value of the JSON Object
                        final LatLng newLatLng = new LatLng(addressResult.getDouble("latitude"), addressResult.getDouble("longitude"));
                        final String formattedAddress = addressResult.getString("formatted_address");

                        if (newLatLng != null) {

                            // Save the global variabile
                            globalLatitude = newLatLng.latitude;
                            globalLongitude = newLatLng.longitude;
                            globalAddress = formattedAddress;

                            mapFragment.getMapAsync(new OnMapReadyCallback() {
                                @Override
                                public void onMapReady(GoogleMap googleMap) {

                                    // Clear old marker
                                    googleMap.clear();

                                    // Add a new marker
                                    Marker newMarker = googleMap.addMarker(new MarkerOptions().title("Geofence Center").snippet(searchAddressText.getText().toString()).position(newLatLng));
                                    newMarker.showInfoWindow();

                                    // Center map location to the new one
                                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(getBoundsRadius(newLatLng, 250), 300);
                                    googleMap.animateCamera(cameraUpdate);

                                    // Clear EditText Search Field
                                    searchAddressText.setText("");

                                }
                            });

                        }

                        searchEditBoxLostFocus(AddressPicker.this, view);
                    }
                }
                catch (Exception e) {

                }
            }

        });
    }

    /**
     * Uses the same permission gate as the map-load fallback: with permission it re-centres at
     * once, otherwise the grant callback does it later.
     */
    private void setupCenterLocationButtonListener() {

        showCurrentLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Check for Location Permission for Android 6.0 or grater
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    if (ContextCompat.checkSelfPermission(AddressPicker.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                        // We have location permission, so center the map on the current location of the user
                        setupMapOnCurrentLocation();

                    } else {
                        // We don't have location Permission, so we request the user to give the permission
                        checkLocationPermission();
                    }
                }
                else {
                    // Center the map in the curren location
                    setupMapOnCurrentLocation();
                }
            }
        });
    }

    /**
     * Reverse-geocodes the last known device position and, on success, makes it the selection. It
     * is reached only with permission granted or below API 23.
     */
    private void setupMapOnCurrentLocation() {

        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {

                // Initializes the Maps classes for this context before camera updates are built
                // from CameraUpdateFactory.
                MapsInitializer.initialize(AddressPicker.this);

                LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                Criteria criteria = new Criteria();
                // With enabledOnly true, only an enabled provider is returned, or null when every
                // provider is off; an empty Criteria puts no accuracy or power limits on the
                // choice.
                String provider = locationManager.getBestProvider(criteria, true);
                Location currentLocation = provider != null ? locationManager.getLastKnownLocation(provider) : null;
                // With no cached fix, or every provider off, the map and the selection stay unchanged.
                if (currentLocation != null) {

                    LatLng currentPosition = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                    GeocoderUtility geocoderUtility = new GeocoderUtility();
                    final JSONObject addressResult = geocoderUtility.getAddressFromLatLng(currentPosition, googleMapsKey);
                    try {

                        String result = addressResult.getString("result");

                        if (result.equals("success")) {
                            // Get the address
                            String formattedAddress = addressResult.getString("formatted_address");

                            // Clear old marker
                            googleMap.clear();

                            // Save the global variable
                            globalLatitude = currentPosition.latitude;
                            globalLongitude = currentPosition.longitude;
                            globalAddress = formattedAddress;

                            // Add map marker
                            Marker geofenceMarker = googleMap.addMarker(new MarkerOptions().title("Geofence center").snippet(formattedAddress).position(currentPosition));
                            geofenceMarker.showInfoWindow();

                            // Move and animate the map
                            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(getBoundsRadius(currentPosition, 250), 300);
                            googleMap.animateCamera(cameraUpdate);

                            searchEditBoxLostFocus(AddressPicker.this, getWindow().getDecorView().findViewById(R.id.addresspicker));
                        }
                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * The rationale dialog appears only when the system reports that the user refused before; both
     * paths end in a request with code 99, whose answer arrives in onRequestPermissionsResult.
     */
    private void checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION))
                new AlertDialog.Builder(this)
                        .setTitle("Location Permission Needed")
                        .setMessage("This app needs the Location permission, please accept to use location functionality")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions(AddressPicker.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 99);
                            }
                        })
                        .create()
                        .show();
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 99);
        }
    }

    /**
     * Builds a one-button dialog; isErrorMessage only switches the title.
     */
    private void showAndroidAlertView(String message, boolean isErrorMessage) {

        AlertDialog.Builder alertDialogBuilder = null;

        // Applies the MapAlertDialogTheme style only on API 21 and above; older versions get the
        // builder's default theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            alertDialogBuilder = new AlertDialog.Builder(this, R.style.MapAlertDialogTheme);
        }
        else {
            alertDialogBuilder = new AlertDialog.Builder(this);
        }

        alertDialogBuilder.setTitle(isErrorMessage ? "Search Address Error" : "Search Address");
        alertDialogBuilder.setMessage(message);

        AlertDialog alertDialog = alertDialogBuilder.create();

        // The neutral button only dismisses; show() does not block, so callers carry on right
        // after it.
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Worked example: metres 250 gives dist ≈ 353.6 m, and offsetting along the diagonals puts
     * each corner 250 m south and west, or 250 m north and east, of the centre, a square about 500
     * m across.
     */
    private LatLngBounds getBoundsRadius(LatLng position, double metres) {
        // calculate the diagonal position based on center location and dist
        double dist = metres * Math.sqrt(2);
        // Bearing 225 degrees points south-west and 45 degrees north-east, matching the corner
        // order LatLngBounds expects.
        LatLng southwest = SphericalUtil.computeOffset(position, dist, 225);
        LatLng northeast = SphericalUtil.computeOffset(position, dist, 45);

        return new LatLngBounds(southwest, northeast);
    }

    /**
     * Hides the soft keyboard of whichever window the given view belongs to.
     */
    private void searchEditBoxLostFocus(Activity activity, View view) {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }

    /**
     * Once the location permission asked for with code 99 is granted, the map centres on the user.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults can be empty when the request is interrupted, hence the length check; a
        // denial does nothing.
        if (requestCode == 99 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setupMapOnCurrentLocation();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only forwards to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns the selection with extras result='success', latitude, longitude and address, then
     * closes the screen.
     */
    private void sendActivitySuccessResult(Double latitude, Double longitude, String address) {

        Intent resultIntent = new Intent();
        resultIntent.putExtra("result", "success");

        // Add the values
        resultIntent.putExtra("latitude", latitude);
        resultIntent.putExtra("longitude", longitude);
        resultIntent.putExtra("address", address);

        // 200 is a custom code, not RESULT_OK (-1), so the caller must compare against 200.
        setResult(200, resultIntent);

        // Close the activity
        finish();
    }

    /**
     * Error exit used when the intent extras cannot be read: result code 201, result='error', and
     * the message under the key 'reasong'.
     */
    private void sendActivityErrorResult(String errorMessage) {

        Intent resultIntent = new Intent();
        resultIntent.putExtra("result", "error");
        resultIntent.putExtra("reasong", errorMessage);

        setResult(201,resultIntent);

        // Close the activity
        finish();
    }
}
