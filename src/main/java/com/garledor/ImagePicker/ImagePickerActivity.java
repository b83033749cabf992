/*
 * Lets the user pick an image from the gallery or take one with the camera, crops it to a 320 by
 * 220 aspect, and returns both the size-limited original and the cropped picture as Base64 JPEG
 * strings. onCreate reads the size limits and starts the picker or the camera. onActivityResult
 * sends each returned screen to beginCrop and then handleCrop, which encodes both pictures and
 * finishes through sendActivitySuccessResult. originalPictureUri is shared across these steps and
 * is saved in onSaveInstanceState, so the original can still be found after the activity is
 * recreated. Caught failures end in sendActivityErrorResult, which finishes with result code 201.
 */
package com.garledor.ImagePicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.Log;

import com.estimote.sdk.internal.Preconditions;
import com.soundcloud.android.crop.Crop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

public class ImagePickerActivity extends Activity {
    /**
     * Request code that onActivityResult matches to recognise the camera's return.
     */
    private static final int REQUEST_CAMERA = 2;
    /**
     * Maximum width and height in pixels for the original picture; 0, which is also what getInt
     * returns for a missing key, turns that limit off in getResizeImage.
     */
    int resizingLimitWidth;
    int resizingLimitHeight;
    /**
     * Set by takePicture before the camera starts, or from the picker's result, and read again by
     * handleCrop after cropping to encode the original.
     */
    Uri originalPictureUri;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        try {
            Bundle activityParams = getIntent().getExtras();
            // A failed precondition throws here, and the catch below turns it into an error result
            // instead of a crash.
            Preconditions.checkNotNull(activityParams, "No params has been sent with the activity request");
            
            resizingLimitWidth = activityParams.getInt("image_picker_limit_width");
            Preconditions.checkNotNull(resizingLimitWidth, "No limit width has been sent with the activity request");
            
            resizingLimitHeight = activityParams.getInt("image_picker_limit_height");
            Preconditions.checkNotNull(resizingLimitHeight, "No limit height has been sent with the request");
            
            //begin the image picker process, unless the activity is recreated while the picker or
            //the crop screen is in front: then the picked picture is restored
            if (savedInstanceState != null) {
                // The picker or camera is not started again, because its result is delivered to
                // this recreated instance and needs the restored URI for the camera and crop
                // steps.
                originalPictureUri = savedInstanceState.getParcelable("original_picture_uri");
            } else if (activityParams.getBoolean("image_picker_use_camera")) {
                // getBoolean returns false for a missing key, so the gallery picker is used unless
                // the camera is asked for.
                takePicture();
            } else {
                Crop.pickImage(this);
            }
        } catch(Exception e) {
            sendActivityErrorResult(e.getMessage());
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        
        try {
            if (requestCode == Crop.REQUEST_PICK && resultCode == RESULT_OK) {
                // The picker returns the chosen content URI as the intent data; handleCrop later
                // resizes and encodes it as the original.
                originalPictureUri = result.getData();
                
                Preconditions.checkNotNull(originalPictureUri, "No picture has been chose from the picker. Closing plugin");
                beginCrop(originalPictureUri);
            } else if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
                // the camera wrote the photo into originalPictureUri
                beginCrop(originalPictureUri);
            } else if (requestCode == Crop.REQUEST_CROP) {
                // Both a finished and a cancelled crop come here; handleCrop decides by
                // resultCode.
                handleCrop(resultCode, result);
            } else {
                // the picker or the camera was cancelled
                sendActivityErrorResult("No picture has been chose from the picker. Closing plugin");
            }
        } catch(Exception e) {
            // A thrown exception, such as a failed precondition, becomes the error result, with
            // the exception message as the reason.
            sendActivityErrorResult(e.getMessage());
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept so that a recreated activity still knows where the camera wrote the photo and which
        // picture handleCrop must encode.
        outState.putParcelable("original_picture_uri", originalPictureUri);
    }

    /**
     * The camera app writes the photo into a content URI that this app's FileProvider owns.
     */
    private void takePicture() {
        // getUriForFile throws unless a FileProvider with this package name plus .fileprovider as
        // authority covers the cache dir, and onCreate's catch reports that. The file name is
        // fixed, so each new photo overwrites the last.
        originalPictureUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(getCacheDir(), "camera.jpg"));
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, originalPictureUri);
        // Grants the camera app write access to that content URI.
        cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(cameraIntent, REQUEST_CAMERA);
    }

    private void beginCrop(Uri source) {
        // The crop output always goes to the same cache file, replacing any earlier crop.
        Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped"));
        // The crop screen locks a 320:220 aspect and caps the output at 320 by 220 pixels; its
        // result comes back under Crop.REQUEST_CROP.
        Crop.of(source, destination).withMaxSize(320, 220).withAspect(320, 220).start(this);
    }
    
    /**
     * crop process
     * @param resultCode - the result code to see if the picture has been cropped or just cancelled
     * @param result - the actual result data containing the uri where the cropped picture is saved
     */
    private void handleCrop(int resultCode, Intent result) {
        try {
            if (resultCode == RESULT_OK) {
                // The crop screen returns the output URI in the extra named output.
                Uri croppedPicture = result.getParcelableExtra("output");
                
                Preconditions.checkNotNull(croppedPicture, "No cropped picture has been found");
                
                // The original is decoded and limited to the size limits before encoding, while
                // the crop is encoded as it is. If getResizeImage returns null, the compress call
                // below throws, the method returns null, and this check fails.
                String originalEncodedPicture = getBase64PicturesFromBitmap(getResizeImage(originalPictureUri));
                Preconditions.checkNotNull(originalEncodedPicture, "No original picture has been encoded in base64");
                Preconditions.checkArgument(originalEncodedPicture.length() > 0, "No original picture has been encoded in base64");
                
                String croppedEncodedPicture = getBase64PicturesFromUri(croppedPicture);
                Preconditions.checkNotNull(croppedEncodedPicture, "No cropped picture has been encoded in base64");
                Preconditions.checkArgument(croppedEncodedPicture.length() > 0, "No cropped picture has been encoded in base64");
                
                sendActivitySuccessResult(originalEncodedPicture, croppedEncodedPicture);
                
            } else {
                // Reached when the crop screen was cancelled or did not succeed.
                sendActivityErrorResult("No result code has been found in the reqeust");
            }
        } catch(Exception e) {
            sendActivityErrorResult(e.getMessage());
        }
    }
    
    private String getBase64PicturesFromUri(Uri source) {
        String encodedImage = null;
        // try-with-resources closes the stream. If decodeStream returns null for an unreadable
        // image, compress throws, and encodedImage stays null for the caller's check.
        try (InputStream imageStream = getContentResolver().openInputStream(source)) {
            Bitmap bmSource  = BitmapFactory.decodeStream(imageStream);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Re-encodes as JPEG at quality 100 whatever the source format was.
            bmSource.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            
            // Base64.DEFAULT wraps the output with line breaks every 76 characters.
            encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);
        } catch(Exception e) {}
        
        return encodedImage;
    }
    
    private String getBase64PicturesFromBitmap(Bitmap image) {
        String encodedImage = null;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            
            encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);
        } catch(Exception e) {}
        
        return encodedImage;
    }
    
    /**
     * resizing the picture to maintain a low memory size
     * @param source - the actual uri where the picture is located
     * @return the scaled bitmap picture, or null on failure
     */
    private Bitmap getResizeImage(Uri source) {
        Bitmap bitmapImage = null;
        
        try (InputStream imageStream = getContentResolver().openInputStream(source)) {
            
            bitmapImage = BitmapFactory.decodeStream(imageStream);
            
            // Width is limited first, keeping the aspect ratio. For example, a 4000 by 3000
            // picture with a width limit of 1000 is passed on as 1000 by 750.
            if(resizingLimitWidth > 0 && bitmapImage.getWidth() > resizingLimitWidth) {
                int scalledHeight = getResizedImageHeight(resizingLimitWidth, bitmapImage.getWidth(), bitmapImage.getHeight());
                bitmapImage = ScalingUtilities.createScaledBitmap(
                    bitmapImage, 
                    resizingLimitWidth, 
                    scalledHeight, 
                    ScalingUtilities.ScalingLogic.FIT
                );
            }
            
            // The height check uses the bitmap after the width step. Continuing the example with a
            // height limit of 500, 1000 by 750 becomes 667 by 500.
            if(resizingLimitHeight > 0 && bitmapImage.getHeight() > resizingLimitHeight) {
                int scalledWidth = getResizedImageWidth(resizingLimitHeight, bitmapImage.getWidth(), bitmapImage.getHeight());
                bitmapImage = ScalingUtilities.createScaledBitmap(
                    bitmapImage, 
                    scalledWidth, 
                    resizingLimitHeight, 
                    ScalingUtilities.ScalingLogic.FIT
                );
            }
            
        } catch(Throwable e) {
            Log.e("alex_image", e.toString());
            // Throwable also covers an OutOfMemoryError from decoding a large picture, so that
            // case returns null instead of crashing.
            bitmapImage = null;
        }
        
        return bitmapImage;
    }
    
    /**
     * Scales the width by expectedHeight / currentHeight and rounds it: 1000 * 500 / 750 = 666.67,
     * which becomes 667.
     */
    private int getResizedImageWidth(int expectedHeight, int currentWidth, int currentHeight) {
        float scalePercentage = (float)expectedHeight / currentHeight;
        return Math.round(currentWidth * scalePercentage);
    }
    
    /**
     * Scales the height by expectedWidth / currentWidth and rounds it: 3000 * 1000 / 4000 = 750.
     */
    private int getResizedImageHeight(int expectedWidth, int currentWidth, int currentHeight) {
        float scalePercentage = (float)expectedWidth / currentWidth;
        return Math.round(currentHeight * scalePercentage);
    }
    
    /**
     * send the result back to the mobile application with the relevant information and the pictures in base64
     * @param originalPicture - the original picture encoded in base64
     * @param croppedPicture - the cropped picture encoded in base64
     */
    private void sendActivitySuccessResult(String originalPicture, String croppedPicture) {
        Intent returnIntent = new Intent();
        
        returnIntent.putExtra("result", "success");
        returnIntent.putExtra("original_picture", originalPicture);
        returnIntent.putExtra("cropped_picture", croppedPicture);
        
        // 200 and 201 are this activity's own result codes, distinct from RESULT_OK, and the
        // result extra repeats the outcome as success or error.
        setResult(200, returnIntent);
        finish();
    }
    
    private void sendActivityErrorResult(String message) {
        Intent returnIntent = new Intent();
        
        returnIntent.putExtra("result", "error");
        returnIntent.putExtra("reason", message);
        
        setResult(201, returnIntent);
        finish();
    }
    
}
