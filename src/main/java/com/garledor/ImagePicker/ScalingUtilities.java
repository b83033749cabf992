package com.garledor.ImagePicker;

import android.graphics.Bitmap;

/**
 * Scales bitmaps for ImagePickerActivity.
 */
public class ScalingUtilities {

    public enum ScalingLogic {
        // the whole bitmap fits within the given size, keeping its aspect ratio
        FIT
    }

    public static Bitmap createScaledBitmap(Bitmap source, int width, int height, ScalingLogic scalingLogic) {
        float scale = Math.min((float) width / source.getWidth(), (float) height / source.getHeight());
        int scaledWidth = Math.max(1, Math.round(source.getWidth() * scale));
        int scaledHeight = Math.max(1, Math.round(source.getHeight() * scale));
        return Bitmap.createScaledBitmap(source, scaledWidth, scaledHeight, true);
    }
}
