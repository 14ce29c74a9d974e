/*
 * Drives XGramAdsClient against a local HTTPS MockWebServer. setUp gives the server a localhost
 * certificate, makes HttpsURLConnection trust it and points the stored endpoint at the server.
 * request() asks for a decision and records each callback. settle() waits for globalQueue and then
 * drains the main looper, so recorded callbacks are in place before assertions run. The tests then
 * read the recorded requests to check paths, headers, caching, shared fetches and event
 * deduplication.
 */
package org.telegram.xgram.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.Utilities;

/**
 * The client is a process-wide singleton whose cache outlives a test, so each test asks for
 * placements that no other test fetches.
 */
@RunWith(RobolectricTestRunner.class)
public class XGramAdsClientTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Ads in callback order; null entries are kept, which is how a no-ad answer shows up.
     */
    private final List<XGramAd> delivered = new ArrayList<>();
    /**
     * The default factory is static, so it is saved here and restored in tearDown to keep it from
     * leaking into other tests.
     */
    private SSLSocketFactory defaultFactory;

    @Before
    public void setUp() throws Exception {
        HeldCertificate localhost = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        // false serves TLS directly instead of acting as a tunnelling proxy.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(localhost).build().sslSocketFactory(), false);
        server.start();
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Replaces the process-wide default so that HTTPS connections using it accept the
        // self-signed localhost certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(localhost.certificate()).build().sslSocketFactory());
        // commit() writes synchronously, so the endpoint is set before any request. The trailing
        // slash is expected to be dropped, as the /xgram/v1 path checked below shows.
        XGramAdsConfig.prefs().edit().putString("endpoint", "https://localhost:" + server.getPort() + "/xgram/").commit();
    }

    @After
    public void tearDown() throws Exception {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        server.shutdown();
    }

    private void request(XGramAdPlacement placement) {
        XGramAdsClient.getInstance().decision(placement, ad -> {
            // Fails inside the callback if it is delivered off the main thread.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            delivered.add(ad);
        });
    }

    /** Runs what globalQueue holds, one task at a time, then the callbacks it posted. */
    static void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The queue has one thread, so this latch task runs only after every task posted before
        // it, and awaiting it waits for all fetches queued so far.
        Utilities.globalQueue.postRunnable(done::countDown);
        done.await();
        // idle() runs, on this test thread, the callbacks that the finished tasks posted to the
        // main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void decisionIsParsedSentToMainThreadAndCached() throws Exception {
        // Confirms the manifest's ApplicationLoader was built, so its onCreate has filled
        // applicationContext.
        assertSame(ApplicationLoader.class, RuntimeEnvironment.getApplication().getClass());
        server.enqueue(new MockResponse().setBody(XGramAdTest.valid().toString()));
        request(XGramAdPlacement.CHAT_LIST);
        settle();
        assertEquals("Title", delivered.get(0).title);
        RecordedRequest sent = server.takeRequest();
        assertEquals("/xgram/v1/ads/decision?placement=chat_list&platform=android&locale=en-US&country=US", sent.getPath());
        assertEquals("application/json", sent.getHeader("Accept"));
        assertEquals("XGram-Android/1.0", sent.getHeader("User-Agent"));
        // Only the viewer key's length is checked, not its value.
        assertEquals(36, sent.getHeader("X-XGram-Viewer").length());

        // A second request for the same placement must come from cache: the same object is
        // returned and the server sees no new request.
        request(XGramAdPlacement.CHAT_LIST);
        settle();
        assertSame(delivered.get(0), delivered.get(1));
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void failedOrEmptyAnswersGiveNullWithOneViewerKey() throws Exception {
        // A language-only default locale, to check how a missing country is sent.
        Locale.setDefault(Locale.FRENCH);
        // No content, a server error and a body lacking required fields; each must end in a null
        // callback.
        server.enqueue(new MockResponse().setResponseCode(204));
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody("{\"title\":\"no other field\"}"));
        request(XGramAdPlacement.CHAT_HISTORY);
        request(XGramAdPlacement.STORY_VIEWER);
        request(XGramAdPlacement.USER_PROFILE);
        settle();
        assertEquals(Arrays.asList(null, null, null), delivered);
        // The single queue thread fetches in posting order, so the first recorded request is
        // chat_history.
        RecordedRequest first = server.takeRequest();
        // fr with no country gives locale=fr and country=all.
        assertEquals("/xgram/v1/ads/decision?placement=chat_history&platform=android&locale=fr&country=all", first.getPath());
        String viewer = first.getHeader("X-XGram-Viewer");
        // All three requests carry the same viewer key, so the key is reused across requests
        // rather than made per call.
        assertEquals(viewer, server.takeRequest().getHeader("X-XGram-Viewer"));
        assertEquals(viewer, server.takeRequest().getHeader("X-XGram-Viewer"));
    }

    @Test
    public void waitingCallsShareOneFetchAndDisabledAdsFetchNothing() throws Exception {
        server.enqueue(new MockResponse().setBody(XGramAdTest.valid().toString()));
        CountDownLatch hold = new CountDownLatch(1);
        // Blocks the only queue thread so both requests below are made before anything runs.
        Utilities.globalQueue.postRunnable(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        request(XGramAdPlacement.GROUP_PROFILE);
        // Only one response is enqueued, so both callbacks must get the same ad from a single
        // fetch.
        request(XGramAdPlacement.GROUP_PROFILE);
        hold.countDown();
        settle();
        assertEquals(2, delivered.size());
        assertEquals("tok", delivered.get(0).eventToken);
        assertSame(delivered.get(0), delivered.get(1));

        // With the stored enabled flag off, the callback must get null and no request is made, so
        // the count stays at the earlier one.
        XGramAdsConfig.prefs().edit().putBoolean("enabled", false).commit();
        request(XGramAdPlacement.CHANNEL_PROFILE);
        settle();
        assertNull(delivered.get(2));
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void eventIsPostedOncePerTokenAndType() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(204));
        XGramAd ad = XGramAd.fromJson(XGramAdTest.valid().put("eventToken", "event-test"));
        // The count check below expects only the first impression to reach the server; the
        // duplicate and the view call must send nothing.
        XGramAdsClient.getInstance().event(ad, "impression");
        XGramAdsClient.getInstance().event(ad, "impression");
        XGramAdsClient.getInstance().event(ad, "view");
        settle();
        RecordedRequest sent = server.takeRequest();
        // Events go as a JSON POST to a fixed path under the endpoint, carrying the token and
        // type.
        assertEquals("POST /xgram/v1/ads/events", sent.getMethod() + " " + sent.getPath());
        assertEquals("application/json", sent.getHeader("Content-Type"));
        JSONObject body = new JSONObject(sent.getBody().readUtf8());
        assertEquals("event-test", body.getString("eventToken"));
        assertEquals("impression", body.getString("type"));
        assertEquals(1, server.getRequestCount());
    }
}
