/*
 * Starts the main activity under Robolectric and checks three things. Its WebView, id 100, must
 * have loaded the bundled start page. Each of the four services must be registered under a plug-in
 * class of the same simple name. Starting must have set up the default AWS mobile client.
 */
package com.tiny.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.garledor.AmazonAws.mobile.AWSMobileClient;

import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheStartPageWithTheFourPluginsAndTheAwsClient() {
        MainActivity main = Shell.startMain();

        assertEquals("file:///android_asset/www/index.html", shadowOf((WebView) main.findViewById(100)).getLastLoadedUrl());
        PluginManager plugins = Shell.plugins(main);
        for (String service : new String[] {"AppsmeNativePreview", "ImagePicker", "NativeMapView", "EmbeddedWebView"}) {
            assertEquals(service, plugins.getPlugin(service).getClass().getSimpleName());
        }
        assertNotNull(AWSMobileClient.defaultMobileClient());
    }
}
