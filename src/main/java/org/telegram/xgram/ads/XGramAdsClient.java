/*
 * Fetches, caches and reports ads per placement against the configured endpoint. decision answers
 * from a per-placement cache while its entry is fresh; otherwise it queues the callback, and only
 * the first waiting caller posts fetchDecision to a background queue. finishDecision stores the
 * result with a TTL and hands it to every queued callback on the UI thread. event drops duplicate
 * impression, click and dismiss reports before posting them. The cache, the pending lists and the
 * sent-event set are shared between caller and background threads and are only touched while
 * holding the instance lock.
 */
package org.telegram.xgram.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.Utilities;

public final class XGramAdsClient {
    private static final String PREFS = "xgram_ads";
    private static final String VIEWER_KEY = "viewer_key";
    private static final int CONNECT_TIMEOUT_MS = 1500;
    private static final int READ_TIMEOUT_MS = 1500;
    /**
     * A fetched ad stays cached 15 minutes (900,000 ms), a 204 no-ad answer 5 minutes, and a
     * failure or any other status 1 minute, so errors are retried soonest.
     */
    private static final long CACHE_TTL_MS = 15 * 60_000L;
    private static final long EMPTY_TTL_MS = 5 * 60_000L;
    private static final long ERROR_TTL_MS = 60_000L;
    /**
     * Response bodies larger than 65,536 bytes are rejected by readLimited.
     */
    private static final int MAX_RESPONSE_BYTES = 64 * 1024;
    /**
     * volatile so the instance published through getInstance's double-checked lock is seen fully
     * built by other threads.
     */
    private static volatile XGramAdsClient instance;

    private final Map<XGramAdPlacement, CacheEntry> cache = new EnumMap<>(XGramAdPlacement.class);
    /**
     * Callbacks waiting on an in-flight fetch; a placement's list exists from the moment decision
     * schedules the fetch until finishDecision removes it.
     */
    private final Map<XGramAdPlacement, ArrayList<Utilities.Callback<XGramAd>>> pending = new EnumMap<>(XGramAdPlacement.class);
    /**
     * Keys made of eventToken, a colon and the event type, kept so each event is sent once.
     */
    private final Set<String> sentEvents = new HashSet<>();

    private XGramAdsClient() {}

    public static XGramAdsClient getInstance() {
        XGramAdsClient local = instance;
        if (local == null) {
            synchronized (XGramAdsClient.class) {
                local = instance;
                if (local == null) {
                    local = new XGramAdsClient();
                    instance = local;
                }
            }
        }
        return local;
    }

    /**
     * The callback runs on the UI thread and receives null when ads are disabled, when the
     * decision had no ad, or after a failed fetch.
     */
    public void decision(XGramAdPlacement placement, Utilities.Callback<XGramAd> callback) {
        if (!XGramAdsConfig.isEnabled()) {
            AndroidUtilities.runOnUIThread(() -> callback.run(null));
            return;
        }
        synchronized (this) {
            CacheEntry cached = cache.get(placement);
            // A cached null still counts as a hit, so after a 204 or a failure callers get null
            // without a new request until the entry expires.
            if (cached != null && cached.expiresAt > System.currentTimeMillis()) {
                AndroidUtilities.runOnUIThread(() -> callback.run(cached.ad));
                return;
            }
            // While a fetch is in flight, the callback joins its list and no second request is
            // made.
            ArrayList<Utilities.Callback<XGramAd>> callbacks = pending.get(placement);
            if (callbacks != null) {
                callbacks.add(callback);
                return;
            }
            callbacks = new ArrayList<>();
            callbacks.add(callback);
            pending.put(placement, callbacks);
        }
        // The network work runs on the global queue rather than the caller's thread, and it is
        // posted after the lock is released so the critical section covers only the map updates.
        Utilities.globalQueue.postRunnable(() -> fetchDecision(placement));
    }

    public void event(XGramAd ad, String type) {
        // A null ad or any other event type is dropped without a request.
        if (ad == null || (!"impression".equals(type) && !"click".equals(type) && !"dismiss".equals(type))) {
            return;
        }
        String key = ad.eventToken + ':' + type;
        synchronized (this) {
            // add returns false for a key already present, so a repeated impression for the same
            // token is not sent again.
            if (!sentEvents.add(key)) {
                return;
            }
            // Once the set passes 512 keys it is emptied and refilled with just the current key,
            // so events recorded before that can be sent again.
            if (sentEvents.size() > 512) {
                sentEvents.clear();
                sentEvents.add(key);
            }
        }
        Utilities.globalQueue.postRunnable(() -> postEvent(ad.eventToken, type));
    }

    private void fetchDecision(XGramAdPlacement placement) {
        HttpURLConnection connection = null;
        XGramAd ad = null;
        // Starts at the error TTL so exceptions and any status other than 200 or 204 leave the
        // 1-minute retry window in place.
        long ttl = ERROR_TTL_MS;
        try {
            Locale locale = Locale.getDefault();
            String language = locale.toLanguageTag();
            // A locale with no region, such as Locale("en"), sends country=all.
            String country = TextUtils.isEmpty(locale.getCountry()) ? "all" : locale.getCountry().toUpperCase(Locale.US);
            String url = XGramAdsConfig.baseUrl() + "/v1/ads/decision?placement=" + encode(placement.wireName)
                    + "&platform=android&locale=" + encode(language) + "&country=" + encode(country);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            // Redirects are not followed, so a 3xx answer ends up like any other unexpected
            // status.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-XGram-Viewer", viewerKey());
            connection.setRequestProperty("User-Agent", "XGram-Android/" + BuildVars.BUILD_VERSION_STRING);
            int code = connection.getResponseCode();
            if (code == 204) {
                ttl = EMPTY_TTL_MS;
            } else if (code == 200) {
                // A body over the size cap, invalid JSON or a decision refused by fromJson throws
                // before ttl is raised, leaving ad null with the error TTL.
                ad = XGramAd.fromJson(new JSONObject(readLimited(connection.getInputStream())));
                ttl = CACHE_TTL_MS;
            }
        } catch (Exception e) {
            if (BuildVars.LOGS_ENABLED) {
                FileLog.e("XGram Ads decision failed: " + e.getClass().getSimpleName());
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Outside the try so that every path, success or failure, caches a result and releases the
        // waiting callbacks.
        finishDecision(placement, ad, ttl);
    }

    private void finishDecision(XGramAdPlacement placement, XGramAd ad, long ttl) {
        ArrayList<Utilities.Callback<XGramAd>> callbacks;
        synchronized (this) {
            // The entry is stored even when ad is null; this is what caches 204 and error
            // outcomes.
            cache.put(placement, new CacheEntry(ad, System.currentTimeMillis() + ttl));
            callbacks = pending.remove(placement);
        }
        if (callbacks == null) {
            return;
        }
        // The list was removed under the lock, so it is iterated here without locking; callers
        // arriving after the removal hit the new cache entry instead.
        AndroidUtilities.runOnUIThread(() -> {
            for (int i = 0, n = callbacks.size(); i < n; i++) {
                callbacks.get(i).run(ad);
            }
        });
    }

    private void postEvent(String token, String type) {
        HttpURLConnection connection = null;
        try {
            JSONObject body = new JSONObject().put("eventToken", token).put("type", type);
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(XGramAdsConfig.baseUrl() + "/v1/ads/events").openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Fixed-length streaming declares exactly the encoded body size up front instead of
            // buffering the whole request.
            connection.setFixedLengthStreamingMode(bytes.length);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(bytes);
            }
            // Any status other than 204 is only logged; the event is not retried, and its key
            // stays in sentEvents so it is not sent again.
            if (connection.getResponseCode() != 204 && BuildVars.LOGS_ENABLED) {
                FileLog.e("XGram Ads event rejected");
            }
        } catch (Exception e) {
            if (BuildVars.LOGS_ENABLED) {
                FileLog.e("XGram Ads event failed: " + e.getClass().getSimpleName());
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A random UUID created on first use and persisted in the same preferences file the config
     * reads, so it stays the same across launches until that data is cleared.
     */
    private static String viewerKey() {
        SharedPreferences prefs = ApplicationLoader.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String value = prefs.getString(VIEWER_KEY, null);
        if (TextUtils.isEmpty(value)) {
            value = UUID.randomUUID().toString();
            prefs.edit().putString(VIEWER_KEY, value).apply();
        }
        return value;
    }

    /**
     * Reads in 4096-byte chunks and checks the running total before writing; with full chunks, 16
     * reads reach exactly 65,536 and pass, while one more byte pushes the total over the cap and
     * throws. The try-with-resources closes the stream on every path.
     */
    private static String readLimited(InputStream stream) throws IOException {
        try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4096];
            int total = 0;
            int count;
            while ((count = input.read(chunk)) != -1) {
                total += count;
                if (total > MAX_RESPONSE_BYTES) {
                    throw new IllegalStateException("Response too large");
                }
                output.write(chunk, 0, count);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
    }

    /**
     * Cached decision for one placement; ad may be null, and expiresAt is a wall-clock deadline
     * compared against System.currentTimeMillis.
     */
    private static final class CacheEntry {
        final XGramAd ad;
        final long expiresAt;

        CacheEntry(XGramAd ad, long expiresAt) {
            this.ad = ad;
            this.expiresAt = expiresAt;
        }
    }
}
