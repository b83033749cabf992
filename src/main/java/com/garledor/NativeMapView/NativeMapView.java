/*
 * A Cordova plugin that lays a Google map over the app's content view. It shows a business marker
 * and, when the device has a last known location, a dark strip with the distance and a directions
 * link. execute handles three actions: showNativeMapView builds the map on the UI thread, or in
 * remote-control mode opens the AddressPicker activity and reports the picked place through
 * onActivityResult; closeNativeMapView tears the map down; isNativeMapViewExpanded collapses an
 * expanded map. Tapping the map grows it and removes the strip, and collapsing rebuilds the strip
 * from cached locations held in fields, which closeNativeMapView clears for the next show.
 */
package com.garledor.NativeMapView;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.estimote.sdk.internal.Preconditions;
import com.garledor.AddressPicker.AddressPicker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeMapView extends CordovaPlugin{
    /**
     * Box spanning the device and business locations; it is built before the map-loaded callback
     * reads it to fit the camera.
     */
    LatLngBounds bounds;
    /**
     * altezza is the map height in pixels (map_height plus 20 dp), and elementHeight is the dp
     * amount added on expand. altezza also places the overlay strip at the map's bottom edge.
     */
    int altezza, elementHeight = 0;
    boolean isMapViewExpanded = false;
    /**
     * Collapsed map height in pixels, recorded just before expanding so a collapse can animate
     * back to it.
     */
    int nativeMapViewHeight = 0;
    FrameLayout currentLayout;
    MapView mapView;
    TextView distanceTxt, directionTxt;
    ImageView img;
    /**
     * Set only when a last known location existed; isNativeMapViewExpanded rebuilds the strip only
     * when both are non-null.
     */
    LatLng globalCurrentLocation, globalBusinessLocation;
    String globalDistanceString;
    /**
     * Kept for the remote-control flow, because the address picker's result arrives later in
     * onActivityResult, not in execute.
     */
    CallbackContext globalCallbackContext;
    /**
     * Result codes expected from the address picker activity when it finishes.
     */
    private final int ADDRESS_PICKER_SUCCESS_CODE = 200,
                      ADDRESS_PICKER_ERROR_CODE = 201;
    /**
     * Last options object given to showNativeMapView; the UI runnable reads it rather than its own
     * obj parameter.
     */
    public JSONObject publicMapObj;
    
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.d("native_map", "Printing the action: - "  + action);
        if (action.equals("showNativeMapView")) {
            publicMapObj = args.getJSONObject(0);
            
            // A missing or non-boolean is_remote_control key counts as false, so the map is shown.
            if(!checkIfRemoteControl(publicMapObj)) {
                startLoadingNativeMapView(publicMapObj, callbackContext);
            } else {
                globalCallbackContext = callbackContext;
                initializeAddressPickerActivity(publicMapObj, callbackContext);
            }
        } else if(action.equals("closeNativeMapView")) {
            closeNativeMapView(callbackContext);
        } else if(action.equals("isNativeMapViewExpanded")) {
            isNativeMapViewExpanded(callbackContext);
        }
        
        // True is returned for unrecognised actions too; those get no callback.
        return true;
    }
    
    private boolean checkIfRemoteControl(JSONObject obj) {
        boolean isRemoteControl = false;
        try {
            isRemoteControl = obj.getBoolean("is_remote_control");
        } catch(Exception e) {}
        
        return isRemoteControl;
    }
    
    private void initializeAddressPickerActivity(JSONObject obj, CallbackContext callbackContext) {
        Intent intent = new Intent(cordova.getActivity(), AddressPicker.class);
        try {
            // If is_new_geofence or the chosen coordinates are missing, this throws and the catch
            // reports an error. A new geofence centres on the default business coordinates,
            // otherwise the saved ones are used.
            boolean isNewGeofence = obj.getBoolean("is_new_geofence");
            if(isNewGeofence) {
                intent.putExtra("map_latitude", obj.getDouble("default_business_latitude"));
                intent.putExtra("map_longitude", obj.getDouble("default_business_longitude"));
            } else {
                intent.putExtra("map_latitude", obj.getDouble("business_latitude"));
                intent.putExtra("map_longitude", obj.getDouble("business_longitude"));
            }
            
            // optString does not throw when googleMapsKey is absent.
            intent.putExtra("google_maps_key", obj.optString("googleMapsKey"));
            // Registers this plugin so Cordova hands the activity result to onActivityResult,
            // where request code 1 is not checked.
            cordova.setActivityResultCallback(this);
            cordova.getActivity().startActivityForResult(intent, 1);
        } catch(Exception e) {
            sendErrorPluginCallback("Error in opening the address picker activity", callbackContext);
        }
    }
    
    private void sendErrorPluginCallback(String message, CallbackContext callbackContext) {
        try {
            JSONObject resObj = new JSONObject();
            resObj.put("result", "error");
            resObj.put("reason", message);
            
            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, resObj);
            callbackContext.sendPluginResult(pluginResult);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        
        // Only the result code is examined; RESULT_CANCELED or any other unknown code sends the
        // same error as the explicit error code.
        switch(resultCode) {
        case ADDRESS_PICKER_SUCCESS_CODE:
            sendRemoteControlSuccessCallback(intent, globalCallbackContext);
            break;
        case ADDRESS_PICKER_ERROR_CODE:
            sendErrorPluginCallback("Error in getting location", globalCallbackContext);
            break;
        default:
            sendErrorPluginCallback("Error in getting location", globalCallbackContext);
            break;
        }
    }
    
    private void sendRemoteControlSuccessCallback(Intent intent, CallbackContext callbackContext) {
        JSONObject resObj = new JSONObject();
        try {
            Bundle extras = intent.getExtras();
            Preconditions.checkNotNull(extras, "No data retrieved from the address picker activity");
            
            // getDouble yields 0.0 for a missing key.
            Double latitude = extras.getDouble("latitude");
            Preconditions.checkNotNull(latitude, "No latititude has been sent with the activity");
            Double longitude = extras.getDouble("longitude");
            Preconditions.checkNotNull(longitude, "No longitude has been sent with the activity");
            
            String address = extras.getString("address");
            
            
            // Uses the same business_latitude and business_longitude keys that showNativeMapView
            // reads.
            resObj.put("result", "saved");
            resObj.put("address", address);
            resObj.put("business_latitude", latitude);
            resObj.put("business_longitude", longitude);
            
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, resObj);
            callbackContext.sendPluginResult(pluginResult);
            
        }  catch(Exception e) {
            sendErrorPluginCallback(e.getMessage(), callbackContext);
        }
    }
    
    public void startLoadingNativeMapView(JSONObject obj, CallbackContext callbackContext) {
        // Views must be created on the UI thread, so the whole setup is posted there.
        cordova.getActivity().runOnUiThread(
            new Runnable() {
                public void run() {
                    
                    // The JSON reads below stop at the first missing key. Coordinates then stay 0,
                    // and later fields keep their earlier values; for example, with map_height
                    // missing, altezza keeps its previous value.
                    double latitude = 0, longitude = 0;
                    
                    try {
                        // The 20 dp is added before converting: map_height 200 at density 2.0
                        // gives 440 px.
                        altezza = (int)dpToPx(publicMapObj.getInt("map_height") + 20);
                        latitude = publicMapObj.getDouble("business_latitude");
                        longitude = publicMapObj.getDouble("business_longitude");
                        elementHeight = publicMapObj.getInt("map_element_height");
                    } catch(Exception e) {}
                    
                    //we use the cordova activity to dinamically load the map on top of the native webview
                    currentLayout = cordova.getActivity().getWindow().getDecorView()
                        .findViewById(android.R.id.content);
                    
                    //layout params for the map view inside the content FrameLayout, below a 44dp top margin
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, altezza);
                    // 44 dp top offset; the strip, distance and directions views repeat this
                    // offset in their own margins.
                    params.setMargins(0, dpToPxInt(44), 0, 0);

                    //setting up the view options
                    GoogleMapOptions mapOptions = new GoogleMapOptions();
                    mapOptions.mapType(GoogleMap.MAP_TYPE_NORMAL)
                        .compassEnabled(false)
                        .rotateGesturesEnabled(false)
                        .tiltGesturesEnabled(false);
                    // Starts centred on the business at zoom 15, with no tilt and no bearing.
                    mapOptions.camera(new CameraPosition(
                        new LatLng(latitude, longitude), 15, 0, 0)
                    );
                    
                    mapView = new MapView(cordova.getActivity(), mapOptions);
                    mapView.setLayoutParams(params);
                    mapView.setClickable(true);
                    
                    //setting up the map view component
                    mapView.onCreate(new Bundle());
                    mapView.onResume();
                    
                    //disabling the default zoom controls
                    mapView.getMap().getUiSettings().setZoomControlsEnabled(false);
                    currentLayout.addView(mapView);
                    mapView.getMap().setMyLocationEnabled(true);
                    
                    try {
                        MapsInitializer.initialize(cordova.getActivity());
                        LocationManager locationManager = (LocationManager) cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);
                        
                        Criteria criteria = new Criteria();
                        // true limits the choice to providers that are enabled.
                        String bestProvider = locationManager.getBestProvider(criteria, true);
                        
                        // This can be null, also when every provider is off. Then no bounds are
                        // fitted and no distance overlay is shown, and only the marker is added.
                        Location location = bestProvider != null ? locationManager.getLastKnownLocation(bestProvider) : null;
                        
                        if(location != null) {
                            LatLng locationLatLan = new LatLng(location.getLatitude(), location.getLongitude());
                            LatLng businessLatLan = new LatLng(latitude, longitude);
                            
                            LatLngBounds.Builder builder = new LatLngBounds.Builder();
                            builder.include(locationLatLan);
                            builder.include(businessLatLan);
                            bounds = builder.build();
                            
                            globalCurrentLocation = locationLatLan;
                            globalBusinessLocation = businessLatLan;
                            
                            // A bounds camera update needs the map laid out, so fitting waits for
                            // the load callback.
                            mapView.getMap().setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                                public void onMapLoaded() {
                                    // 300 is the padding in pixels kept around both points.
                                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 300);
                                    mapView.getMap().animateCamera(cu);
                                    
                                    // If the user expanded the map before it finished loading, no
                                    // strip is added.
                                    if(!NativeMapView.this.isMapViewExpanded) {
                                        addTransparentDistanceDiv();
                                        addDistanceLabel(locationLatLan, businessLatLan);
                                        addDirectinsButton(locationLatLan, businessLatLan);
                                    }
                                }
                            });
                        }
                        
                        // Tapping a collapsed map grows it over 300 ms; taps on an expanded map do
                        // nothing, and collapsing is done only by isNativeMapViewExpanded.
                        mapView.getMap().setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                            public void onMapClick(LatLng point) {
                                Log.d("native_map", "Printing from the map touch...it should open the view " + isMapViewExpanded);
                                if(!isMapViewExpanded) {
                                    MapResizeAnimation animateMap = new MapResizeAnimation(mapView);
                                    animateMap.setDuration(300);
                                    nativeMapViewHeight = mapView.getHeight();
                                    // The animation gets the current height and that height plus
                                    // elementHeight converted to pixels.
                                    animateMap.setParams(mapView.getHeight(), mapView.getHeight() + dpToPxInt(elementHeight));
                                    mapView.startAnimation(animateMap);
                                    
                                    // The strip sits at the old bottom edge, so it is removed on
                                    // expand.
                                    resetUIObjects();
                                    
                                    //setup as global
                                    isMapViewExpanded = true;
                                }
                            }
                        });
                        
                        // The marker is added whether or not a device location was found.
                        LatLng businessLatLan = new LatLng(latitude, longitude);
                        
                        mapView.getMap().addMarker(new MarkerOptions()
                            .position(businessLatLan)
                            .title("Business")
                        );
                        
                    } catch(Exception e) {
                        // Errors here are only logged; the map keeps whatever had been set up
                        // before the failure.
                        Log.d("native_map", "Printing out the error: - " + e.toString());
                    }
                }
            }
        );
    }
    
    private void addTransparentDistanceDiv() {
        cordova.getActivity().runOnUiThread(
            new Runnable() {
                public void run() {
                    // A 150 px black strip at 70% opacity. Its top at 44 dp + altezza - 150 lines
                    // its bottom up with the collapsed map; with altezza 440 at density 2.0 that
                    // is 88 + 440 - 150 = 378 px.
                    LayoutParams imgParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, 150);
                    imgParams.setMargins(0, dpToPxInt(44) + altezza - 150, 0, 0);
                    
                    img = new ImageView(cordova.getActivity());
                    img.setLayoutParams(imgParams);
                    img.setBackgroundColor(Color.BLACK);
                    img.setAlpha(0.7f);
                    currentLayout.addView(img);
                }
            }
        );
    }
    
    private void addDistanceLabel(final LatLng currentLoc, final LatLng businessLoc) {
        cordova.getActivity().runOnUiThread(
            new Runnable() {
                public void run() {
                    
                    NativeMapDistance pointDistance = new NativeMapDistance();
                    
                    String distanceString;
                    // The distance is computed once and cached until the map is closed, for
                    // restoring the strip after a collapse.
                    if(globalDistanceString == null) {
                        // The distance is measured from the passed coordinates only on the first
                        // call after a close.
                        distanceString = "Distance: " + pointDistance.getDistanceBetweenTwoPoint(currentLoc.latitude, currentLoc.longitude, businessLoc.latitude, businessLoc.longitude);
                        globalDistanceString = distanceString;
                    } else {
                        distanceString = globalDistanceString;
                    }
                    
                    LayoutParams txtParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, 100);
                    // A 100 px tall text box, 60 px in from the left, whose bottom lines up with
                    // the strip.
                    txtParams.setMargins(60, dpToPxInt(44) + altezza - 100, 0, 0);
                    
                    distanceTxt = new TextView(cordova.getActivity());
                    distanceTxt.setBackgroundColor(Color.TRANSPARENT);
                    distanceTxt.setTextColor(Color.WHITE);
                    distanceTxt.setText(distanceString);
                    distanceTxt.setLayoutParams(txtParams);
                    currentLayout.addView(distanceTxt);
                }
            }
        );
    }
    
    private void addDirectinsButton(final LatLng currentLoc, final LatLng businessLoc) {
        // This method does not post to the UI thread itself; both callers run it from the
        // map-loaded callback or from a UI runnable.
        DisplayMetrics metrics = cordova.getActivity().getApplicationContext().getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        
        LayoutParams btParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, 100);
        // Left margin of screen width minus 270 px puts the label near the right edge, bottom
        // aligned with the strip.
        btParams.setMargins(screenWidth - 270, dpToPxInt(44) + altezza - 100, 0, 0);
        
        directionTxt = new TextView(cordova.getActivity());
        directionTxt.setBackgroundColor(Color.TRANSPARENT);
        directionTxt.setTextColor(Color.WHITE);
        directionTxt.setText("Directions >");
        directionTxt.setLayoutParams(btParams);
        currentLayout.addView(directionTxt);
        
        directionTxt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens a chooser for apps that can view a directions URL built from the start and
                // destination coordinates.
                String url = "http://maps.google.com/maps?saddr=" + currentLoc.latitude + "," + currentLoc.longitude + "&daddr=" + businessLoc.latitude + "," + businessLoc.longitude;
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                cordova.getActivity().startActivity(Intent.createChooser(myIntent, "Select an Application"));
            }
        });
    }
    
    public void closeNativeMapView(CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(
            new Runnable() {
                public void run() {
                    // The next showNativeMapView builds a new MapView and measures its distance
                    // anew. The map releases its resources and location updates first.
                    mapView.onPause();
                    mapView.onDestroy();
                    currentLayout.removeView(mapView);
                    resetUIObjects();
                    isMapViewExpanded = false;
                    mapView = null;
                    globalCurrentLocation = null;
                    globalBusinessLocation = null;
                    globalDistanceString = null;
                }
            }
        );
    }
    
    /**
     * Called on expand and on close; when the strip is shown again its views are created anew, not
     * reused.
     */
    public void resetUIObjects() {
        currentLayout.removeView(img);
        currentLayout.removeView(distanceTxt);
        currentLayout.removeView(directionTxt);
        img = null;
        distanceTxt = null;
        directionTxt = null;
    }
    
    /**
     * When expanded, this collapses the map, rebuilds the strip and answers map_expanded_true; a
     * collapsed map is left unchanged and gets map_expanded_false.
     */
    public void isNativeMapViewExpanded(final CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(
            new Runnable() {
                public void run() {
                    if(isMapViewExpanded) {
                        MapResizeAnimation animateMap = new MapResizeAnimation(mapView);
                        animateMap.setDuration(100);
                        // Animates over 100 ms back to the height recorded when the map was
                        // expanded.
                        animateMap.setParams(mapView.getHeight(), nativeMapViewHeight);
                        mapView.startAnimation(animateMap);
                        
                        //if the globals are not empty
                        if(globalCurrentLocation != null && globalBusinessLocation != null) {
                            addTransparentDistanceDiv();
                            addDistanceLabel(globalCurrentLocation, globalBusinessLocation);
                            addDirectinsButton(globalCurrentLocation, globalBusinessLocation);
                        }
                        
                        
                        isMapViewExpanded = false;
                        callbackContext.success("map_expanded_true");
                    } else {
                        callbackContext.success("map_expanded_false");
                    }
                }
            }
        );
    }
    
    /**
     * Converts dp to pixels using the display density and rounds: 44 dp at density 2.75 gives 121
     * px.
     */
    public int dpToPxInt(int dp) {
        Resources r = cordova.getActivity().getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return Math.round(px);
    }
    
    /**
     * Unrounded form; startLoadingNativeMapView truncates its result with an int cast instead of
     * rounding it.
     */
    public float dpToPx(int dp) {
        Resources r = cordova.getActivity().getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }
}
