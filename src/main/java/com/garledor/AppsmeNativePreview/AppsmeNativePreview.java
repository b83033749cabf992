/*
 * Exposes two Cordova actions to JavaScript. openNativePreview copies six fields from the first
 * argument object into Intent extras and starts NativePreviewCordova with them. closeNativePreview
 * finishes the activity hosting the plugin.
 */
package com.garledor.AppsmeNativePreview;

import android.content.Intent;
import android.os.Bundle;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsmeNativePreview extends CordovaPlugin {

    /**
     * Keeps the last built Intent in a field between calls.
     */
    Intent previewIntent;

    public void closeNativePreview (CallbackContext callbackContext) {

        // Closes the whole hosting activity; the callback is never answered.
        cordova.getActivity().finish();

    }

    public void openNativePreview(JSONObject options, CallbackContext callbackContext) throws JSONException {

        // Every getX call throws JSONException when its key is missing or of the wrong type, and
        // execute passes that exception back to Cordova.
        String nativeAppId      = options.getString("native_app_id");
        String nativeSubdomain  = options.getString("native_subdomain");
        String nativeDomain     = options.getString("native_domain");
        String nativePlatorm    = options.getString("native_platform");
        Integer nativeFeedVer   = options.getInt("native_feeds_version");
        Boolean nativeIsNative   = options.getBoolean("native_is_native");

        // The extras keys set below must match those NativePreviewCordova reads in onCreate.
        previewIntent = new Intent(cordova.getActivity(), NativePreviewCordova.class);

        Bundle extras = new Bundle();
        extras.putString("appPlatform", nativePlatorm);
        extras.putString("appAppId", nativeAppId);
        extras.putString("appSubdomain", nativeSubdomain);
        extras.putString("appDomain", nativeDomain);
        extras.putInt("appFeedsVer", nativeFeedVer);
        extras.putBoolean("appIsNative", nativeIsNative);

        //add all extras
        previewIntent.putExtras(extras);

        try {
            cordova.getActivity().startActivity(previewIntent);
        } catch (Exception e) {
            e.printStackTrace();
            // Only a failure to start the activity is reported back; a successful start sends no
            // result.
            callbackContext.error(e.getMessage());
        }


    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        // An unknown action returns false, which Cordova answers as an invalid action.
        if (action.equals("openNativePreview")) {

            // The options object must be the first element of the args array.
            openNativePreview(args.getJSONObject(0), callbackContext);

        } else if (action.equals("closeNativePreview")) {

            closeNativePreview(callbackContext);

        } else {
            return false;
        }
        return true;
    }
}
