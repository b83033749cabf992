/*
 * Tests the EmbeddedWebView Cordova plugin by running its actions through Shell on a started
 * MainActivity. The plugin's WebViewClient callbacks are called directly, which stand in for page
 * loads. A loopback HttpServer, started for each test, plays the analytics endpoint and records
 * the method and body of every request. keys builds options that point analytics_request_url at
 * it. The tests cover load answers, load errors, sliding, going back, closing, certificate
 * refusal, and exactly one analytics request per booking for each platform.
 */
package com.garledor.EmbeddedWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;
import com.tiny.shell.MainActivity;
import com.tiny.shell.Shell;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EmbeddedWebViewTest {

    private static final String PAGE = "https://example.com/menu";

    private MainActivity main;
    private EmbeddedWebView plugin;
    private HttpServer receiver;
    /**
     * The server thread writes to this list while the test thread reads it, hence a copy-on-write
     * list.
     */
    private final List<String> analytics = new CopyOnWriteArrayList<>();

    @Before
    public void start() throws Exception {
        main = Shell.startMain();
        plugin = (EmbeddedWebView) Shell.plugins(main).getPlugin("EmbeddedWebView");
        // Port 0 picks a free port, and a backlog of 0 leaves the queue length to the system.
        receiver = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        receiver.createContext("/analytics", exchange -> {
            try (InputStream body = exchange.getRequestBody()) {
                // Each request is stored as "METHOD body", which theOnlyAnalyticsRequest takes
                // apart.
                analytics.add(exchange.getRequestMethod() + " " + new String(body.readAllBytes(), StandardCharsets.UTF_8));
            }
            // Length -1 sends the 204 with no response body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        receiver.start();
    }

    @After
    public void stop() {
        receiver.stop(0);
    }

    private String keys(String platform, String moreKeys) {
        return "{webview_url: '" + PAGE + "', website_platform: '" + platform + "', track_analytics: true, analytics_keys: [{"
                + "analytics_request_url: 'http://127.0.0.1:" + receiver.getAddress().getPort() + "/analytics', " + moreKeys + "}]}";
    }

    private WebViewClient client() {
        // plugin.wb is replaced on each show, and it is null once a load error removes the web
        // view.
        return shadowOf(plugin.wb).getWebViewClient();
    }

    /** Waits for the one analytics request, then a little more for any second one. */
    private JSONObject theOnlyAnalyticsRequest() throws Exception {
        // Polls up to 200 × 50 ms = 10 s for the first request. It then waits 300 ms more, so a
        // duplicate that arrives late still shows up in the count.
        for (int i = 0; i < 200 && analytics.isEmpty(); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
        assertEquals(analytics.toString(), 1, analytics.size());
        assertTrue(analytics.get(0).startsWith("POST "));
        // Dropping the five characters of "POST " leaves the JSON body.
        return new JSONObject(analytics.get(0).substring(5));
    }

    @Test
    public void showLoadsThePageInjectsTheSnippetAndAnswersOnceLoaded() throws Exception {
        Shell.Answer answer = Shell.exec(main, "EmbeddedWebView", "showNativeWebView",
                "{webview_url: '" + PAGE + "', webview_snippet_url: 'https://example.com/snippet.js'}");
        WebView web = plugin.wb;
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        // The web view stays invisible until the page has finished loading.
        assertEquals(View.INVISIBLE, web.getVisibility());

        client().onPageFinished(web, PAGE);
        // A second finished load must neither answer again nor hide the page. The assertions below
        // expect a single result.
        client().onPageFinished(web, PAGE);

        String injected = shadowOf(web).getLastLoadedUrl();
        // The snippet URL appears JSON-escaped, with "\/", inside the injected javascript: URL.
        assertTrue(injected, injected.startsWith("javascript: ") && injected.contains("newJssnip.src = \"https:\\/\\/example.com\\/snippet.js\";"));
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(1, answer.results.size());
        assertEquals("page_laoded", answer.last().getStrMessage());
    }

    @Test
    public void aLoadErrorRemovesTheWebViewAndAnswersAnError() throws Exception {
        Shell.Answer answer = Shell.exec(main, "EmbeddedWebView", "showNativeWebView", "{webview_url: '" + PAGE + "'}");
        WebView web = plugin.wb;

        // A host lookup failure stands in for any load error.
        client().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", PAGE);

        // -1 means the web view is no longer a child of the content FrameLayout.
        assertEquals(-1, ((FrameLayout) main.findViewById(android.R.id.content)).indexOfChild(web));
        assertNull(plugin.wb);
        assertEquals("Erorr while loading the page", answer.last().getStrMessage());
    }

    @Test
    public void answersWhetherOpenSlidesGoesBackAndCloses() throws Exception {
        Shell.exec(main, "EmbeddedWebView", "showNativeWebView", "{webview_url: '" + PAGE + "'}");
        WebView web = plugin.wb;
        client().onPageFinished(web, PAGE);
        assertEquals("true", Shell.exec(main, "EmbeddedWebView", "isNativeWebViewOpened", "{}").last().getStrMessage());

        Shell.exec(main, "EmbeddedWebView", "moveNativeWebViewToRight", "{}");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The slide is 274 dp, converted with the screen density: at a density of 1.5 that is 411
        // px. One second of looper time lets the animation finish, within 0.5 px.
        assertEquals(274 * main.getResources().getDisplayMetrics().density, web.getTranslationX(), 0.5);
        Shell.exec(main, "EmbeddedWebView", "moveNativeWebViewToLeft", "{}");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, web.getTranslationX(), 0);

        // Two history entries give goBack somewhere to go, and after it the original URL is the
        // first page again.
        shadowOf(web).pushEntryToHistory(PAGE);
        shadowOf(web).pushEntryToHistory(PAGE + "/booking");
        assertEquals("Back in the history", Shell.exec(main, "EmbeddedWebView", "androidHistoryBack", "{}").last().getStrMessage());
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(PAGE, web.getOriginalUrl());

        Shell.exec(main, "EmbeddedWebView", "closeNativeWebView", "{}");
        assertEquals(-1, ((FrameLayout) main.findViewById(android.R.id.content)).indexOfChild(web));
        assertEquals("false", Shell.exec(main, "EmbeddedWebView", "isNativeWebViewOpened", "{}").last().getStrMessage());
        // going back with no web view open does nothing; the page calls from Cordova's thread, as on a device
        Executors.newSingleThreadExecutor().submit(() -> Shell.exec(main, "EmbeddedWebView", "androidHistoryBack", "{}")).get();
        shadowOf(Looper.getMainLooper()).idle();

        // opened again, it answers again once loaded
        Shell.Answer again = Shell.exec(main, "EmbeddedWebView", "showNativeWebView", "{webview_url: '" + PAGE + "'}");
        // Reopening creates a new web view, so its client must answer for the new page too.
        client().onPageFinished(plugin.wb, PAGE);
        assertEquals("page_laoded", again.last().getStrMessage());
    }

    @Test
    public void anInvalidCertificateIsRefusedWhateverTheUserTaps() throws Exception {
        Shell.exec(main, "EmbeddedWebView", "showNativeWebView", "{webview_url: '" + PAGE + "'}");
        List<String> choices = new CopyOnWriteArrayList<>();
        // The handler records which choice the plugin makes.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                choices.add("proceed");
            }

            @Override
            public void cancel() {
                choices.add("cancel");
            }
        };

        client().onReceivedSslError(plugin.wb, handler, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Every visible button is tapped, whatever its label, so no user choice may lead to
        // proceed.
        for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            if (dialog.getButton(button) != null && dialog.getButton(button).getVisibility() == View.VISIBLE) {
                dialog.getButton(button).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(choices.toString(), choices.contains("proceed"));
        assertTrue(choices.contains("cancel"));
    }

    @Test
    public void theOpenTableConfirmationPageSendsOneAnalyticsRequest() throws Exception {
        String confirmation = "https://www.opentable.com/booking/confirmation";
        Shell.exec(main, "EmbeddedWebView", "showNativeWebView", keys("opentable", "opentable_confirmation_url_android: '" + confirmation + "'"));

        // Only a finished load of the exact confirmation URL counts: the first load, of PAGE, must
        // send nothing.
        client().onPageFinished(plugin.wb, PAGE);
        client().onPageFinished(plugin.wb, confirmation);

        JSONObject request = theOnlyAnalyticsRequest();
        assertEquals("opentable", request.getString("platform"));
        // For OpenTable, the booking detail is the confirmation URL itself.
        assertEquals(confirmation, request.getString("booking_detail"));
    }

    @Test
    public void theBookATableCoversSendOneAnalyticsRequest() throws Exception {
        String confirmation = "https://www.bookatable.com/confirmed";
        // A javascript: URL that reads the covers element and passes its text to the page's
        // RetrieveValue interface.
        String askCovers = "javascript:RetrieveValue.getCoversNumber(document.getElementById('covers').innerText)";
        Shell.exec(main, "EmbeddedWebView", "showNativeWebView", keys("bookatable",
                "bookatable_confirmation_url_android: '" + confirmation + "', bookatable_confirmation_parameter_android: \"" + askCovers + "\""));

        // Loading a resource at the confirmation URL makes the plugin load the configured covers
        // script.
        client().onLoadResource(plugin.wb, confirmation);
        assertEquals(askCovers, shadowOf(plugin.wb).getLastLoadedUrl());
        // the page answers through the RetrieveValue interface, more than once
        EmbeddedWebView.bookATableJavaScript page = (EmbeddedWebView.bookATableJavaScript) shadowOf(plugin.wb).getJavascriptInterface("RetrieveValue");
        page.getCoversNumber("4 covers");
        // The page may report the covers more than once, and only one request may go out.
        page.getCoversNumber("4 covers");

        JSONObject request = theOnlyAnalyticsRequest();
        assertEquals("bookatable", request.getString("platform"));
        // For BookATable, the booking detail is exactly the text the page passed in.
        assertEquals("4 covers", request.getString("booking_detail"));
    }
}
