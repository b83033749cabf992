/*
 * Builds one process-wide holder for an IdentityManager and a PushManager, stored in a static
 * field. initializeMobileClientIfNecessary creates a shared ClientConfiguration that carries the
 * configured user agent, hands it to a new IdentityManager, and passes both through the Builder.
 * The constructor then wires a GCMTokenHelper and a PushManager from AWSConfiguration values.
 * Callers reach the result through defaultMobileClient, which returns null until initialization or
 * setDefaultMobileClient has run.
 */
package com.garledor.AmazonAws.mobile;

import android.content.Context;
import android.util.Log;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.regions.Regions;
import com.garledor.AmazonAws.mobile.push.GCMTokenHelper;
import com.garledor.AmazonAws.mobile.push.PushManager;
import com.garledor.AmazonAws.mobile.user.IdentityManager;

public class AWSMobileClient {

    private final static String LOG_TAG = AWSMobileClient.class.getSimpleName();

    private final Context context;

    /**
     * Shared singleton; it stays null until initializeMobileClientIfNecessary or
     * setDefaultMobileClient assigns it.
     */
    private static AWSMobileClient instance;

    private IdentityManager identityManager;
    private GCMTokenHelper gcmTokenHelper;
    private ClientConfiguration clientConfiguration;
    private PushManager pushManager;

    /**
     * The pool ID and region parameters are accepted but not stored; IdentityManager and
     * AWSConfiguration supply what the helpers need.
     */
    private AWSMobileClient(final Context context,
                            final String cognitoIdentityPoolID,
                            final Regions cognitoRegion,
                            final IdentityManager identityManager,
                            final ClientConfiguration clientConfiguration) {
        this.context = context;
        this.identityManager = identityManager;
        this.clientConfiguration = clientConfiguration;
        // The token helper must exist before the PushManager because it is passed into it.
        this.gcmTokenHelper = new GCMTokenHelper(context, AWSConfiguration.GOOGLE_CLOUD_MESSAGING_SENDER_ID);
        // A null identityManager makes getCredentialsProvider throw a NullPointerException here,
        // so the Builder must be given one.
        this.pushManager = new PushManager(
                context,
                gcmTokenHelper,
                identityManager.getCredentialsProvider(),
                AWSConfiguration.AMAZON_SNS_PLATFORM_APPLICATION_ARN,
                clientConfiguration,
                AWSConfiguration.AMAZON_SNS_DEFAULT_TOPIC_ARN,
                AWSConfiguration.AMAZON_SNS_TOPIC_ARNS);
        // init runs last, after the PushManager that holds this helper has been constructed.
        gcmTokenHelper.init();
    }

    /**
     * Replaces any existing instance without checks, so a later call overrides whatever
     * initializeMobileClientIfNecessary set up.
     */
    public static void setDefaultMobileClient(final AWSMobileClient client) {
        AWSMobileClient.instance = client;
    }

    public static AWSMobileClient defaultMobileClient() {
        return instance;
    }

    public IdentityManager getIdentityManager() {
        return identityManager;
    }

    public PushManager getPushManager() {
        return pushManager;
    }

    public static void initializeMobileClientIfNecessary(final Context context) {

        // Only the first call builds a client; later calls just log, so the Context passed to them
        // is ignored.
        if (defaultMobileClient() == null) {
            Log.d(LOG_TAG, "Initializing AWS Mobile Client...");
            ClientConfiguration clientConfiguration = new ClientConfiguration();
            clientConfiguration.setUserAgent(AWSConfiguration.AWS_MOBILEHUB_USER_AGENT);

            // The same ClientConfiguration goes to both IdentityManager and the client, so both
            // send the MobileHub user agent.
            final IdentityManager identityManager = new IdentityManager(context, clientConfiguration);

            final AWSMobileClient client =
                    new AWSMobileClient.Builder(context)
                            .withCognitoRegion(AWSConfiguration.AMAZON_COGNITO_REGION)
                            .withCognitoIdentityPoolID(AWSConfiguration.AMAZON_COGNITO_IDENTITY_POOL_ID)
                            .withIdentityManager(identityManager)
                            .withClientConfiguration(clientConfiguration)
                            .build();

            setDefaultMobileClient(client);
        }
        Log.d(LOG_TAG, "AWS Mobile Client is OK");
    }

    public static class Builder {
        private Context applicationContext;
        private String cognitoIdentityPoolID;
        private Regions cognitoRegion;
        private IdentityManager identityManager;
        private ClientConfiguration clientConfiguration;

        public Builder(final Context context) {
            // Keeps the application context rather than the caller's, because the built client
            // ends up in a static field that outlives any single activity.
            this.applicationContext = context.getApplicationContext();
        }

        public Builder withCognitoIdentityPoolID(final String cognitoIdentityPoolID) {
            this.cognitoIdentityPoolID = cognitoIdentityPoolID;
            return this;
        }

        public Builder withCognitoRegion(final Regions cognitoRegion) {
            this.cognitoRegion = cognitoRegion;
            return this;
        }

        public Builder withIdentityManager(final IdentityManager identityManager) {
            this.identityManager = identityManager;
            return this;
        }

        public Builder withClientConfiguration(final ClientConfiguration clientConfiguration) {
            this.clientConfiguration = clientConfiguration;
            return this;
        }

        /**
         * Any setter left uncalled passes null through to the constructor.
         */
        public AWSMobileClient build() {
            return new AWSMobileClient(applicationContext, cognitoIdentityPoolID, cognitoRegion, identityManager, clientConfiguration);
        }
    }
}
