/*
 * Fetches this device's GCM registration token on a background thread and passes it to each
 * registered observer. Observers are added with addTokenUpdateObserver, and init starts the fetch.
 * The list is walked once, after the token arrives, so only observers added by then receive it. If
 * the token request fails, the error is logged and no observer is called.
 */
package com.garledor.AmazonAws.mobile.push;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.util.ArrayList;
import java.util.List;

/**
 * Gets this device's GCM registration token for the sender ID and hands it to its observers.
 */
public class GCMTokenHelper {

    private static final String LOG_TAG = GCMTokenHelper.class.getSimpleName();

    public interface GCMTokenUpdateObserver {
        void onGCMTokenUpdate(String gcmToken);
    }

    private final Context context;
    private final String gcmSenderID;
    /**
     * Observers are called in the order they were added. One added twice is called twice.
     */
    private final List<GCMTokenUpdateObserver> observers = new ArrayList<GCMTokenUpdateObserver>();

    public GCMTokenHelper(final Context context, final String gcmSenderID) {
        this.context = context;
        this.gcmSenderID = gcmSenderID;
    }

    public void addTokenUpdateObserver(final GCMTokenUpdateObserver observer) {
        observers.add(observer);
    }

    /**
     * Asks for the token off the main thread, since the request blocks.
     */
    public void init() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String token = InstanceID.getInstance(context)
                            .getToken(gcmSenderID, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
                    // Observers run on this background thread, not the main thread, so any UI work
                    // they do has to be posted back.
                    for (GCMTokenUpdateObserver observer : observers) {
                        observer.onGCMTokenUpdate(token);
                    }
                } catch (Exception e) {
                    // An exception thrown by an observer also lands here and ends the loop, so
                    // observers after it get no token.
                    Log.e(LOG_TAG, "Unable to get the GCM token: " + e.getMessage(), e);
                }
            }
        }).start();
    }
}
