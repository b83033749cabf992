/*
 * Starts the main activity under Robolectric and prints what startup produced. That is the URL its
 * WebView, id 100, last loaded, the class behind each of the four plug-in services, and the
 * default AWS mobile client. It asserts nothing, so it passes unless startup throws.
 */
package com.tiny.shell;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.garledor.AmazonAws.mobile.AWSMobileClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Not a test: README's start command. Starts the app under Robolectric and tells what it shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity main = Shell.startMain();
        System.out.println("MainActivity shows " + shadowOf((WebView) main.findViewById(100)).getLastLoadedUrl());
        for (String service : new String[] {"AppsmeNativePreview", "ImagePicker", "NativeMapView", "EmbeddedWebView"}) {
            System.out.println("plug-in " + service + ": " + Shell.plugins(main).getPlugin(service).getClass().getName());
        }
        System.out.println("AWS mobile client: " + AWSMobileClient.defaultMobileClient());
    }
}
