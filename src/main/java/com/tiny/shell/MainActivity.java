package com.tiny.shell;

import android.os.Bundle;

import com.garledor.AmazonAws.mobile.AWSMobileClient;

import org.apache.cordova.CordovaActivity;

/**
 * Cordova launcher: loads the start page of res/xml/config.xml and starts the shared AWS client.
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AWSMobileClient.initializeMobileClientIfNecessary(getApplicationContext());
        loadUrl(launchUrl);
    }
}
