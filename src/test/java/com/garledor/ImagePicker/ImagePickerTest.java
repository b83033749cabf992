/*
 * Drives the ImagePicker plug-in as the page would, through Shell.exec, and plays the system's
 * part by hand. Each test takes the intent the main activity started and builds
 * ImagePickerActivity from it. It then answers the pick, camera and crop requests that activity
 * starts, and hands the picker's result code and intent back to the main activity. The
 * Shell.Answer returned by exec collects what the plug-in sends, so a test reads the JSON answer
 * only after the result has reached the main activity.
 */
package com.garledor.ImagePicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.soundcloud.android.crop.Crop;
import com.tiny.shell.MainActivity;
import com.tiny.shell.Shell;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {

    private MainActivity main;

    @Before
    public void start() {
        main = Shell.startMain();
    }

    /**
     * Shell.exec puts the options inside a JSON array, so this object with unquoted keys and
     * single quotes must parse with org.json. Crop is on and the limits are 100 by 80 in every
     * test.
     */
    private static String options(String type) {
        return "{image_picker_type: '" + type + "', enable_crop_tool: true, image_picker_limit_width: 100, image_picker_limit_height: 80}";
    }

    /** A picture made by the test, written where the system would put it. */
    private static void writeImage(OutputStream out, int width, int height) throws Exception {
        // Only the size matters, so the picture is blank. Closing the stream here is what
        // completes the file or content the picker will read.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    private static Bitmap decode(JSONObject answer, String key) throws Exception {
        // The plug-in answers pictures as Base64 JPEG text. BitmapFactory gives null if the bytes
        // are not an image, so a bad field fails at the size check.
        byte[] jpeg = Base64.decode(answer.getString(key), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /** Starts the picker the plug-in asked for, as the system would. */
    private ImagePickerActivity picker(Intent intent) {
        // Fails early if the plug-in started some other activity. setup() takes the picker through
        // create, start and resume, after which the tests expect its first request to be waiting.
        assertEquals(ImagePickerActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ImagePickerActivity.class, intent).setup().get();
    }

    /** android-crop's screen: it writes the crop to the output it was given. */
    private void cropAndAnswer(ImagePickerActivity picker, ShadowActivity.IntentForResult pickerStart, Shell.Answer answer) throws Exception {
        // The crop request must be the next thing the picker started. Its EXTRA_OUTPUT names the
        // file the crop screen writes to, here a 320 by 220 picture.
        ShadowActivity.IntentForResult crop = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Crop.REQUEST_CROP, crop.requestCode);
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeImage(new FileOutputStream(output.getPath()), 320, 220);
        shadowOf(picker).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));

        // The picker must have finished by itself. Its result is then delivered to the main
        // activity under the intent that started it, which is what lets the plug-in answer.
        assertTrue(picker.isFinishing());
        shadowOf(main).receiveResult(pickerStart.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        JSONObject result = answer.json();
        assertEquals("success", result.getString("result"));
        // The original is the 300 by 400 pick scaled to fit 100 by 80. The factors are 0.33 and
        // 0.2, and the smaller wins, giving 60 by 80. The cropped picture keeps the crop's 320
        // width, so the limits are not applied to it.
        Bitmap original = decode(result, "encoded_original_image");
        assertEquals(60, original.getWidth());
        assertEquals(80, original.getHeight());
        assertEquals(320, decode(result, "encoded_cropped_image").getWidth());
    }

    @Test
    public void galleryPicksCropsAndAnswersBothPicturesWithinTheLimits() throws Exception {
        Shell.Answer answer = Shell.exec(main, "ImagePicker", "openImagePicker", options("gallery"));
        ShadowActivity.IntentForResult start = shadowOf(main).getNextStartedActivityForResult();
        ImagePickerActivity picker = picker(start.intent);

        // With gallery as the type, the picker's first request is android-crop's pick. The picked
        // file is put in the picker's cache directory and returned as a file URI in the result
        // data.
        ShadowActivity.IntentForResult pick = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Crop.REQUEST_PICK, pick.requestCode);
        File picked = new File(picker.getCacheDir(), "picked.jpg");
        writeImage(new FileOutputStream(picked), 300, 400);
        shadowOf(picker).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        cropAndAnswer(picker, start, answer);
    }

    @Test
    public void aPickerRecreatedBehindTheCropScreenKeepsThePickedPicture() throws Exception {
        Shell.Answer answer = Shell.exec(main, "ImagePicker", "openImagePicker", options("gallery"));
        ShadowActivity.IntentForResult start = shadowOf(main).getNextStartedActivityForResult();
        // The controller is kept, unlike in picker(), so the same picker can be recreated later,
        // and picker.get() then gives the new instance.
        ActivityController<ImagePickerActivity> picker = Robolectric.buildActivity(ImagePickerActivity.class, start.intent).setup();
        ShadowActivity.IntentForResult pick = shadowOf(picker.get()).getNextStartedActivityForResult();
        File picked = new File(picker.get().getCacheDir(), "picked.jpg");
        writeImage(new FileOutputStream(picked), 300, 400);
        shadowOf(picker.get()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // the system reclaims the picker while the crop screen is in front
        picker.recreate();

        // The recreated instance answers the crop result, which it can only do if the picked
        // picture survived recreation. Afterwards nothing further has been started, so it did not
        // open the gallery again.
        cropAndAnswer(picker.get(), start, answer);
        assertNull(shadowOf(picker.get()).getNextStartedActivityForResult());
    }

    @Test
    public void aCancelledPickEndsThePickerWithAnError() throws Exception {
        Shell.Answer answer = Shell.exec(main, "ImagePicker", "openImagePicker", options("gallery"));
        ShadowActivity.IntentForResult start = shadowOf(main).getNextStartedActivityForResult();
        ImagePickerActivity picker = picker(start.intent);

        // A cancel comes with no data at all; the picker must still finish and answer an error
        // rather than wait.
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        assertTrue(picker.isFinishing());
        shadowOf(main).receiveResult(start.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("error", answer.json().getString("result"));
    }

    @Test
    public void cameraTakesAPhotoThenCropsAndAnswersTheSame() throws Exception {
        Shell.Answer answer = Shell.exec(main, "ImagePicker", "openImagePicker", options("camera"));
        ShadowActivity.IntentForResult start = shadowOf(main).getNextStartedActivityForResult();
        ImagePickerActivity picker = picker(start.intent);

        // With camera as the type, the picker asks for a photo to be written to a content URI it
        // chooses, and the test writes there through the content resolver.
        ShadowActivity.IntentForResult camera = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", photo.getScheme());
        writeImage(picker.getContentResolver().openOutputStream(photo), 300, 400);
        // The camera answers OK with no data, so the picker has to read the photo from the URI it
        // handed out.
        shadowOf(picker).receiveResult(camera.intent, Activity.RESULT_OK, null);

        cropAndAnswer(picker, start, answer);
    }

    @Test
    public void anUnknownPickerTypeAnswersAnError() throws Exception {
        // An unknown type is answered at once without any activity being started, so json() can be
        // read straight away.
        JSONObject result = Shell.exec(main, "ImagePicker", "openImagePicker", options("video")).json();

        assertEquals("error", result.getString("result"));
        assertEquals("No valid picker gallery has been sent with the plugin request", result.getString("reason"));
    }

    /** The system's side of finishActivity: the sub-activity asked for ends without a result. */
    @Implements(Activity.class)
    public static class ShadowSubActivityFinishing extends ShadowActivity {
        /**
         * Static so the test can read it through the class. It records each request code passed to
         * finishActivity, in order, and ends nothing.
         */
        static final List<Integer> finishedRequests = new ArrayList<>();

        @Implementation
        protected void finishActivity(int requestCode) {
            finishedRequests.add(requestCode);
        }
    }

    @Test
    @Config(shadows = ShadowSubActivityFinishing.class)
    public void closeEndsTheOpenPickerAndItsAnswerReachesThePage() throws Exception {
        Shell.exec(main, "ImagePicker", "openImagePicker", options("gallery"));
        ShadowActivity.IntentForResult start = shadowOf(main).getNextStartedActivityForResult();

        // Closing asks the main activity to finish the picker's request code. The shadow only
        // records that code, so the test then delivers the cancelled result itself, and the close
        // call's answer receives it as an error.
        Shell.Answer closed = Shell.exec(main, "ImagePicker", "closeImagePicker", "{}");
        assertEquals(Collections.singletonList(start.requestCode), ShadowSubActivityFinishing.finishedRequests);
        shadowOf(main).receiveResult(start.intent, Activity.RESULT_CANCELED, null);

        assertEquals("error", closed.json().getString("result"));
    }
}
