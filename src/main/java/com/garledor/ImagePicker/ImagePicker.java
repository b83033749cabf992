package com.garledor.ImagePicker;

import android.content.Intent;
import android.os.Bundle;

import com.estimote.sdk.internal.Preconditions;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImagePicker extends CordovaPlugin {

    // global callback context
    CallbackContext globalCallbackContext;
    PluginResult globalPluginResult;

    // crop result code
    private static final int CROP_TOOL_RESULT_SUCCESS = 200;
    private static final int CROP_TOOL_RESULT_ERROR = 201;

    // enum class
    private enum PickerType {
        PICKER_TYPE_GALLERY("gallery"),
        PICKER_TYPE_CAMERA("camera");

        private String value;

        private PickerType(String value) {
            this.value = value;
        }

        public static PickerType findByValue(String value) {
            for (PickerType type : PickerType.values()) {
                if (type.value.equals(value)) {
                    return type;
                }
            }
            return null;
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("openImagePicker")) {
            globalCallbackContext = callbackContext;
            openImagePicker(args.getJSONObject(0), callbackContext);
        } else if (action.equals("closeImagePicker")) {
            globalCallbackContext = callbackContext;
            closeImagePicker(args.getJSONObject(0), callbackContext);
        } else {
            return false;
        }
        return true;
    }

    private void openImagePicker(JSONObject obj, CallbackContext callbackContext) {
        try {
            // check the obj
            Preconditions.checkNotNull(obj, "No Parameters has been sent with the plugin request");
            // check the image picker type
            String pickerTypeString = obj.getString("image_picker_type");
            Preconditions.checkNotNull(pickerTypeString, "No image picker type has been sent with the plugin request");
            Preconditions.checkArgument(pickerTypeString.length() > 0, "No image picker type has been sent with the plugin request");
            // converting it to the enum
            PickerType pickerType = PickerType.findByValue(pickerTypeString);
            Preconditions.checkNotNull(pickerType, "No valid picker gallery has been sent with the plugin request");
            // check the enable crop boolean
            boolean enableCropTool = obj.getBoolean("enable_crop_tool");
            Preconditions.checkNotNull(enableCropTool, "No enable crop variable has been sent whit the plugin request");
            // check image picker limit width
            int imagePickerLimitWidth = obj.getInt("image_picker_limit_width");
            Preconditions.checkNotNull(imagePickerLimitWidth, "No image limit width has been sent with the plugin request");
            // check image picker limit height
            int imagePickerLimitHeight = obj.getInt("image_picker_limit_height");
            Preconditions.checkNotNull(imagePickerLimitHeight, "No image limit height has been sent with the plugin request");
            // handle picker type
            handlePickerType(pickerType, imagePickerLimitWidth, imagePickerLimitHeight, callbackContext);
        } catch (Exception e) {
            sendErrorPluginCallback(e.getMessage(), callbackContext);
        }
    }

    private void handlePickerType(PickerType pickerType, int imageWidthLimit, int imageHeightLimit, CallbackContext callbackContext) {
        switch (pickerType) {
            // user selected gallery
            case PICKER_TYPE_GALLERY:
                openGalleryPickerCrop(imageWidthLimit, imageHeightLimit, callbackContext, false);
                break;
            // user selected camera
            case PICKER_TYPE_CAMERA:
                // open camera picker crop
                openCameraPickerCrop(imageWidthLimit, imageHeightLimit, callbackContext);
                break;
            default:
                sendErrorPluginCallback("No valid picker type has been sent with the plugin request", callbackContext);
                break;
        }
    }

    private void openGalleryPickerCrop(int imageWidthLimit, int imageHeightLimit, CallbackContext callbackContext, boolean useCamera) {
        // first step is creating an intent
        Intent imagePickerIntent = new Intent(cordova.getActivity(), ImagePickerActivity.class);
        // add limit width
        imagePickerIntent.putExtra("image_picker_limit_width", imageWidthLimit);
        // add limit height
        imagePickerIntent.putExtra("image_picker_limit_height", imageHeightLimit);
        // take a photo instead of picking one
        imagePickerIntent.putExtra("image_picker_use_camera", useCamera);
        // open the intent using the startActivityForResult
        try {
            // setting the activity callback handler
            cordova.setActivityResultCallback(this);
            // starting the intent
            cordova.getActivity().startActivityForResult(imagePickerIntent, 1);
        } catch (Exception e) {
            sendErrorPluginCallback("Error in creating the activity closing the plugin request", callbackContext);
        }
    }

    private void openCameraPickerCrop(int imageWidthLimit, int imageHeihtLimit, CallbackContext callbackContext) {
        openGalleryPickerCrop(imageWidthLimit, imageHeihtLimit, callbackContext, true);
    }

    // closeImagePicker

    public void closeImagePicker(JSONObject obj, CallbackContext callbackContext) {
        // the picker ends without a result, which onActivityResult answers
        cordova.getActivity().finishActivity(1);
    }

    // handling the activity result calback
    @Override
    public void onActivityResult(int requestCode, int resultlCode, Intent data) {
        switch (resultlCode) {
            case CROP_TOOL_RESULT_SUCCESS:
                // sending the data to the cordova wrapper within a json
                sendSuccessPluginCallback(data, globalCallbackContext);
                break;
            case CROP_TOOL_RESULT_ERROR:
                // send an error back to cordova
                sendErrorPluginCallback("Error from the cropping tool", globalCallbackContext);
                break;
            default:
                sendErrorPluginCallback("Unknown result code has been sent from the crop activity", globalCallbackContext);
                break;
        }
    }

    // callback functions

    private void sendErrorPluginCallback(String message, CallbackContext callbackContext) {
        try {
            // close the plugin request
            JSONObject resultObj = new JSONObject();
            // adding the result param
            resultObj.put("result", "error");
            // adding the reason
            resultObj.put("reason", message);
            // set to null the global value
            globalPluginResult = null;
            // creating the plugin result
            globalPluginResult = new PluginResult(PluginResult.Status.ERROR, resultObj);
            // trigger the cordova callback
            callbackContext.sendPluginResult(globalPluginResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendSuccessPluginCallback(Intent cropIntentResult, CallbackContext callbackContext) {
        try {
            // reading the extras
            Bundle resultExtras = cropIntentResult.getExtras();
            Preconditions.checkNotNull(resultExtras, "No extras has been received from the activity callback");
            // cropped image
            String encodedCroppedImage = resultExtras.getString("cropped_picture");
            Preconditions.checkNotNull(encodedCroppedImage, "No cropped image has been sent with the activity callback");
            Preconditions.checkArgument(encodedCroppedImage.length() > 0, "No cropped image has been sent with the activity callback");
            // original image
            String encodedOriginalImage = resultExtras.getString("original_picture");
            Preconditions.checkNotNull(encodedOriginalImage, "No original image has been sent with the activity callback");
            Preconditions.checkArgument(encodedOriginalImage.length() > 0, "No original image has been sent with the activity callback");
            // creating the json result
            JSONObject resultObj = new JSONObject();
            // adding the result param
            resultObj.put("result", "success");
            // adding the cropped image
            resultObj.put("encoded_cropped_image", encodedCroppedImage);
            // adding the original image
            resultObj.put("encoded_original_image", encodedOriginalImage);
            // set to null the global value
            globalPluginResult = null;
            // creating the plugin result
            globalPluginResult = new PluginResult(PluginResult.Status.OK, resultObj);
            // trigger the cordova callback
            callbackContext.sendPluginResult(globalPluginResult);
        } catch (Exception e) {
            sendErrorPluginCallback("Error in creating the success response", callbackContext);
        }
    }

}
