/*
 * Turns a GCM token into an SNS push registration. The constructor builds the SNS client from the
 * credentials provider and client configuration, then subscribes itself to the token helper. As a
 * result, onGCMTokenUpdate runs on the helper's background thread for each token it hands out.
 * Each call creates a platform endpoint for the token under the platform application, then
 * subscribes that endpoint to the default topic. Any failure along the way is logged.
 */
package com.garledor.AmazonAws.mobile.push;

import android.content.Context;
import android.util.Log;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.SubscribeRequest;

/**
 * Registers this device with SNS once the token helper has its GCM token: it creates the
 * device's platform endpoint under the platform application and subscribes it to the default
 * topic. A failure is logged, never thrown.
 */
public class PushManager implements GCMTokenHelper.GCMTokenUpdateObserver {

    private static final String LOG_TAG = PushManager.class.getSimpleName();

    private final AmazonSNSClient sns;
    private final String platformApplicationArn;
    private final String defaultTopicArn;

    public PushManager(final Context context,
                       final GCMTokenHelper gcmTokenHelper,
                       final AWSCredentialsProvider credentialsProvider,
                       final String platformApplicationArn,
                       final ClientConfiguration clientConfiguration,
                       final String defaultTopicArn,
                       final String[] topicArns) {
        this.sns = new AmazonSNSClient(credentialsProvider, clientConfiguration);
        this.platformApplicationArn = platformApplicationArn;
        this.defaultTopicArn = defaultTopicArn;
        // Registration happens here, so this object must exist before the helper's init delivers
        // the token, or the token is missed.
        gcmTokenHelper.addTokenUpdateObserver(this);
    }

    @Override
    public void onGCMTokenUpdate(final String gcmToken) {
        Log.d(LOG_TAG, "Registering token " + gcmToken + " with " + platformApplicationArn);
        try {
            // The subscription needs the endpoint ARN returned by this request, so the two calls
            // cannot be swapped or run in parallel.
            final String endpointArn = sns.createPlatformEndpoint(new CreatePlatformEndpointRequest()
                    .withPlatformApplicationArn(platformApplicationArn)
                    .withToken(gcmToken)).getEndpointArn();
            // Protocol "application" is the SNS protocol for mobile platform endpoints, with the
            // endpoint ARN as the subscriber.
            sns.subscribe(new SubscribeRequest(defaultTopicArn, "application", endpointArn));
            Log.d(LOG_TAG, "Endpoint " + endpointArn + " subscribed to " + defaultTopicArn);
        } catch (Exception e) {
            // The test waits for this line and checks that it starts with "Push registration
            // failed for" followed by the platform application ARN.
            Log.e(LOG_TAG, "Push registration failed for " + platformApplicationArn + ": " + e.getMessage(), e);
        }
    }
}
