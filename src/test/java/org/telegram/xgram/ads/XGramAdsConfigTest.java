/*
 * Checks how the stored endpoint is judged: https with a host enables ads, and trailing slashes
 * are dropped from baseUrl, while http or a missing host disables them. endpoint() commits
 * synchronously, so each check reads the value just written.
 */
package org.telegram.xgram.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XGramAdsConfigTest {
    private static void endpoint(String value) {
        XGramAdsConfig.prefs().edit().putString("endpoint", value).commit();
    }

    @Test
    public void endpointRules() {
        endpoint("https://localhost/xgram//");
        assertTrue(XGramAdsConfig.isEnabled());
        assertEquals("https://localhost/xgram", XGramAdsConfig.baseUrl());
        endpoint("http://localhost/xgram");
        assertFalse(XGramAdsConfig.isEnabled());
        endpoint("https:///xgram");
        assertFalse(XGramAdsConfig.isEnabled());
    }
}
