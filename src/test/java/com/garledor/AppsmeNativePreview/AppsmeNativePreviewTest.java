/*
 * Exercises the AppsmeNativePreview Cordova plugin through Shell. openNativePreview must start
 * NativePreviewCordova, which loads a local app page with a query string built from the options.
 * It shows a loading dialog that closes after 6 seconds, or earlier when the activity is
 * destroyed. A missing option throws to Cordova, and closeNativePreview finishes the preview.
 */
package com.garledor.AppsmeNativePreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import com.tiny.shell.MainActivity;
import com.tiny.shell.Shell;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppsmeNativePreviewTest {

    /**
     * Single quotes and unquoted keys are accepted by org.json.
     */
    private static final String OPTIONS = "{native_app_id: '42', native_subdomain: 'demo', native_domain: 'example.com',"
            + " native_platform: 'android', native_feeds_version: 3, native_is_native: true}";

    private ActivityController<NativePreviewCordova> openPreview() throws JSONException {
        MainActivity main = Shell.startMain();
        Shell.exec(main, "AppsmeNativePreview", "openNativePreview", OPTIONS);
        // Robolectric records the started intent instead of launching it, so the test builds the
        // activity from that intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(NativePreviewCordova.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(NativePreviewCordova.class, intent).setup();
    }

    @Test
    public void openLoadsTheAppPageBuiltFromTheOptionsBehindALoadingDialog() throws Exception {
        NativePreviewCordova preview = openPreview().get();

        // The app id, feeds version, subdomain, platform and is-native flag all appear in the
        // query, and native_domain does not. 100 is the view id the preview gives its WebView.
        assertEquals("file:///android_asset/www/app/index.html?platform=android&appid=42&ver=3&subdomain=demo&isNative=true",
                shadowOf((WebView) preview.findViewById(100)).getLastLoadedUrl());
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // Shown at 5999 ms and gone 1 ms later: the dialog closes exactly 6000 ms after setup.
        ShadowLooper.idleMainLooper(5999, TimeUnit.MILLISECONDS);
        assertTrue(loading.isShowing());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertFalse(loading.isShowing());
    }

    @Test
    public void leavingBeforeTheDelayClosesTheLoadingDialog() throws Exception {
        ActivityController<NativePreviewCordova> preview = openPreview();
        Dialog loading = ShadowDialog.getLatestDialog();

        // Destroying the activity must dismiss the dialog itself. The 6 s idle that follows runs
        // the delayed close against the destroyed activity, and that must not throw.
        preview.pause().stop().destroy();

        assertFalse(loading.isShowing());
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
    }

    @Test(expected = JSONException.class)
    public void openWithAMissingKeyThrowsToCordova() throws Exception {
        // Only native_app_id is given. The resulting JSONException must come out of exec rather
        // than be sent back as an error result.
        Shell.exec(Shell.startMain(), "AppsmeNativePreview", "openNativePreview", "{native_app_id: '42'}");
    }

    @Test
    public void closeFromThePreviewFinishesIt() throws Exception {
        NativePreviewCordova preview = openPreview().get();

        // The call goes through the preview activity's own plugin, not MainActivity's.
        Shell.exec(preview, "AppsmeNativePreview", "closeNativePreview", "{}");

        assertTrue(preview.isFinishing());
    }
}
