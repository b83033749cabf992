/*
 * Checks that initializeMobileClientIfNecessary creates a single shared AWSMobileClient whose
 * identity manager uses the configured Cognito pool. It also checks that push setup hands the
 * device's GCM token to PushManager. HTTPS traffic goes through a loopback proxy that records each
 * first request line and then closes the socket. Every AWS call therefore fails, and the test
 * checks the failure logs and the Cognito host the credentials were requested from.
 */
package com.garledor.AmazonAws.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.iid.InstanceID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AWSMobileClientTest {

    @Test
    public void oneSharedClientRegistersTheDeviceTokenForPush() throws Exception {
        // AWS requests go through a loopback proxy that records where they were headed and refuses them
        final List<String> connects = new CopyOnWriteArrayList<>();
        // Port 0 picks a free port, and binding to loopback keeps the proxy local.
        final ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (!proxy.isClosed()) {
                try (Socket socket = proxy.accept()) {
                    // An HTTPS request through a proxy starts with a CONNECT line naming host and
                    // port. Closing the socket right after reading it refuses the tunnel.
                    connects.add(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
                } catch (Exception ignored) {
                }
            }
        }).start();
        String proxyPort = System.getProperty("https.proxyPort");
        // The old value is kept so the finally block can restore it for later tests.
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        // Clearing the logs keeps PushManager lines from earlier tests out of the count below.
        ShadowLog.clear();
        try {
            Context context = RuntimeEnvironment.getApplication();
            // The shared client is cleared so that the next call has to create it.
            AWSMobileClient.setDefaultMobileClient(null);
            AWSMobileClient.initializeMobileClientIfNecessary(context);
            AWSMobileClient client = AWSMobileClient.defaultMobileClient();
            // A second call must keep the instance created by the first.
            AWSMobileClient.initializeMobileClientIfNecessary(context);

            assertSame(client, AWSMobileClient.defaultMobileClient());
            assertEquals(AWSConfiguration.AMAZON_COGNITO_IDENTITY_POOL_ID,
                    client.getIdentityManager().getCredentialsProvider().getIdentityPoolId());
            // The same sender ID the client's token helper uses, so this is expected to be the
            // token PushManager logs.
            String token = InstanceID.getInstance(context).getToken(AWSConfiguration.GOOGLE_CLOUD_MESSAGING_SENDER_ID, "GCM");
            long deadline = System.currentTimeMillis() + 60000;
            // Registration runs on the token helper's background thread. The loop polls every 100
            // ms, for up to 60 s, until both PushManager lines exist.
            while (ShadowLog.getLogsForTag("PushManager").size() < 2 && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PushManager");
            assertEquals("Registering token " + token + " with " + AWSConfiguration.AMAZON_SNS_PLATFORM_APPLICATION_ARN, logs.get(0).msg);
            assertTrue(logs.get(1).msg, logs.get(1).msg.startsWith("Push registration failed for " + AWSConfiguration.AMAZON_SNS_PLATFORM_APPLICATION_ARN));
            // the credentials for the SNS request are asked of Cognito in the configured region
            assertTrue(connects.toString(), connects.contains("CONNECT cognito-identity.us-east-1.amazonaws.com:443 HTTP/1.1"));
        } finally {
            System.setProperty("https.proxyPort", proxyPort);
            proxy.close();
        }
    }
}
