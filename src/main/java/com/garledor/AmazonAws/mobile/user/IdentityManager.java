/*
 * Builds one Cognito caching credentials provider from the identity pool ID and region in
 * AWSConfiguration. The getter hands out that same instance, so every client built from it shares
 * one identity and one credentials cache.
 */
package com.garledor.AmazonAws.mobile.user;

import android.content.Context;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.garledor.AmazonAws.mobile.AWSConfiguration;

/**
 * Holds the Cognito credentials provider for the identity pool and region in AWSConfiguration.
 */
public class IdentityManager {

    private final CognitoCachingCredentialsProvider credentialsProvider;

    public IdentityManager(final Context context, final ClientConfiguration clientConfiguration) {
        // The client configuration passed in is also used for this provider's own calls to
        // Cognito.
        credentialsProvider = new CognitoCachingCredentialsProvider(context,
                AWSConfiguration.AMAZON_COGNITO_IDENTITY_POOL_ID,
                AWSConfiguration.AMAZON_COGNITO_REGION,
                clientConfiguration);
    }

    public CognitoCachingCredentialsProvider getCredentialsProvider() {
        return credentialsProvider;
    }
}
