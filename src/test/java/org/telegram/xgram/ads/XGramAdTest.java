/*
 * Checks XGramAd.fromJson against one complete decision object and single-field variants of it. A
 * valid object yields trimmed values, and an absent, JSON-null or empty mediaUrl yields null. Each
 * bad field must make fromJson throw JSONException. valid() builds a fresh object on every call,
 * so each case edits its own copy, and XGramAdsClientTest reuses it as a server reply body.
 */
package org.telegram.xgram.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XGramAdTest {
    static JSONObject valid() throws JSONException {
        return new JSONObject().put("campaignId", "c1").put("revision", 2).put("title", " Title ")
                .put("body", "Body").put("mediaUrl", "https://cdn.example/a.png")
                .put("destinationUrl", "tg://resolve?domain=x").put("ctaLabel", "Open")
                .put("advertiser", "Shop").put("disclosure", "Ad").put("eventToken", "tok");
    }

    @Test
    public void fullDecisionParses() throws JSONException {
        XGramAd ad = XGramAd.fromJson(valid());
        assertEquals("Title", ad.title);
        assertEquals(2, ad.revision);
        assertEquals("https://cdn.example/a.png", ad.mediaUrl);
        assertEquals("tg://resolve?domain=x", ad.destinationUrl);
        assertEquals("tok", ad.eventToken);
    }

    @Test
    public void rules() throws JSONException {
        JSONObject absent = valid();
        absent.remove("mediaUrl");
        assertNull(XGramAd.fromJson(absent).mediaUrl);
        assertNull(XGramAd.fromJson(valid().put("mediaUrl", JSONObject.NULL)).mediaUrl);
        assertNull(XGramAd.fromJson(valid().put("mediaUrl", "")).mediaUrl);

        JSONObject missing = valid();
        missing.remove("eventToken");
        rejects(missing);
        // A body of only spaces must count as empty once trimmed.
        rejects(valid().put("body", "   "));
        // Even after trimming, the label keeps 41 characters, so this expects a length limit below
        // 41 to apply to the trimmed text.
        rejects(valid().put("ctaLabel", " " + "x".repeat(41) + " "));
        rejects(valid().put("revision", 0));
        // A javascript link, an address with no scheme and an http image are all expected to be
        // refused.
        rejects(valid().put("destinationUrl", "javascript:alert(1)"));
        rejects(valid().put("destinationUrl", "example.com/page"));
        rejects(valid().put("mediaUrl", "http://cdn.example/a.png"));
    }

    /**
     * Passes only when fromJson throws JSONException; any other exception propagates and errors
     * the test.
     */
    private static void rejects(JSONObject object) {
        try {
            XGramAd.fromJson(object);
            fail("accepted " + object);
        } catch (JSONException expected) {
        }
    }
}
