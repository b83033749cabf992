/*
 * Holds constant settings that AWSMobileClient reads when it builds the identity, GCM and SNS push
 * objects: the Cognito region and identity pool, the GCM sender ID, the SNS application and topic
 * ARNs, and the user-agent string set on the shared ClientConfiguration.
 */
package com.garledor.AmazonAws.mobile;

import com.amazonaws.regions.Regions;

public class AWSConfiguration {

    // Amazon Cognito integration
    public static final Regions AMAZON_COGNITO_REGION =
            Regions.US_EAST_1;
    public static final String  AMAZON_COGNITO_IDENTITY_POOL_ID =
            "YOUR_COGNITO_IDENTITY_POOL_ID";

    // Google Cloud Messaging integration
    public static final String GOOGLE_CLOUD_MESSAGING_SENDER_ID = "YOUR_GCM_SENDER_ID";

    // Amazon SNS integration
    public static final String   AMAZON_SNS_PLATFORM_APPLICATION_ARN =
            "YOUR_SNS_PLATFORM_APPLICATION_ARN";
    public static final String   AMAZON_SNS_DEFAULT_TOPIC_ARN =
            "YOUR_SNS_DEFAULT_TOPIC_ARN";
    /**
     * PushManager receives this array alongside the default topic ARN, so the default ARN appears
     * both on its own and as an entry here.
     */
    public static final String[] AMAZON_SNS_TOPIC_ARNS = new String[] {
            "YOUR_SNS_DEFAULT_TOPIC_ARN"
    };

    // MobileHub user agent string
    public static final String AWS_MOBILEHUB_USER_AGENT =
            "MobileHub YOUR_MOBILEHUB_PROJECT_ID aws-my-sample-app-android-v0.7";

}
