/*
 * Reads the ad endpoint and on/off switch from the app's private preferences. Ads count as enabled
 * only when the switch is on, which is the default, and the endpoint is an https URL with a host.
 */
package org.telegram.xgram.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import org.telegram.messenger.ApplicationLoader;

public abstract class XGramAdsConfig {
    public static boolean isEnabled() {
        return isEndpointAllowed(endpoint()) && prefs().getBoolean("enabled", true);
    }

    public static String baseUrl() {
        String value = endpoint();
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    /**
     * The "endpoint" preference, beside "enabled"; the given address when unset.
     */
    private static String endpoint() {
        return prefs().getString("endpoint", "https://203.0.113.10/xgram");
    }

    static SharedPreferences prefs() {
        return ApplicationLoader.applicationContext.getSharedPreferences("xgram_ads", Context.MODE_PRIVATE);
    }

    static boolean isEndpointAllowed(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        Uri uri = Uri.parse(value);
        return "https".equalsIgnoreCase(uri.getScheme()) && !TextUtils.isEmpty(uri.getHost());
    }
}
