/*
 * Placement and port come from system properties, defaulting to chat_list and 8443. An impression
 * and a click are sent only when a decision arrived.
 */
package org.telegram.xgram.ads;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example, run against stubs/AdServer.java; not part of the test run. It trusts the
 * stand-in's certificate, asks for one placement's decision and reports an impression and a click.
 */
@RunWith(RobolectricTestRunner.class)
public class XGramAdsExample {
    @Test
    public void run() throws Exception {
        String placement = System.getProperty("placement", "chat_list");
        // Set before the first HTTPS connection, because the JVM reads these properties once, when
        // it builds its default SSL context.
        System.setProperty("javax.net.ssl.trustStore", "stubs/localhost.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        XGramAdsConfig.prefs().edit()
                .putString("endpoint", "https://localhost:" + System.getProperty("port", "8443") + "/xgram").commit();
        XGramAd[] result = new XGramAd[1];
        // valueOf needs the upper-case enum name and throws IllegalArgumentException for an
        // unknown one. Locale.US keeps the upper-casing independent of the default locale.
        XGramAdsClient.getInstance().decision(XGramAdPlacement.valueOf(placement.toUpperCase(Locale.US)),
                ad -> result[0] = ad);
        // When this returns, result[0] holds the delivered ad or is still null.
        XGramAdsClientTest.settle();
        XGramAd ad = result[0];
        if (ad == null) {
            System.out.println("No ad for " + placement);
            return;
        }
        System.out.println("Ad for " + placement + ": " + ad.title + " by " + ad.advertiser + " -> " + ad.destinationUrl);
        XGramAdsClient.getInstance().event(ad, "impression");
        XGramAdsClient.getInstance().event(ad, "click");
        XGramAdsClientTest.settle();
        System.out.println("Sent impression and click");
    }
}
