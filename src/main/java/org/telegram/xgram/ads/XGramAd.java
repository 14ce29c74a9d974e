/*
 * Parses one ad decision from a JSON object into an immutable value whose fields are all final.
 * fromJson reads each required string through required, which trims it and enforces a per-field
 * length cap. It then reads the optional media link through optionalUrl and checks the revision
 * and destination scheme. The first failure throws JSONException, and the constructor is reached
 * only after every check has passed.
 */
package org.telegram.xgram.ads;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class XGramAd {
    public final String campaignId;
    public final int revision;
    public final String title;
    public final String body;
    public final String mediaUrl;
    public final String destinationUrl;
    public final String ctaLabel;
    public final String advertiser;
    public final String disclosure;
    /**
     * Returned by the client when it reports an impression, click or dismiss, and used there as
     * the prefix of the de-duplication key; capped at 8192 characters.
     */
    public final String eventToken;

    private XGramAd(String campaignId, int revision, String title, String body, String mediaUrl, String destinationUrl,
                    String ctaLabel, String advertiser, String disclosure, String eventToken) {
        this.campaignId = campaignId;
        this.revision = revision;
        this.title = title;
        this.body = body;
        this.mediaUrl = mediaUrl;
        this.destinationUrl = destinationUrl;
        this.ctaLabel = ctaLabel;
        this.advertiser = advertiser;
        this.disclosure = disclosure;
        this.eventToken = eventToken;
    }

    public static XGramAd fromJson(JSONObject object) throws JSONException {
        String campaignId = required(object, "campaignId", 100);
        int revision = object.getInt("revision");
        String title = required(object, "title", 120);
        String body = required(object, "body", 500);
        String destinationUrl = required(object, "destinationUrl", 2048);
        String ctaLabel = required(object, "ctaLabel", 40);
        String advertiser = required(object, "advertiser", 100);
        String disclosure = required(object, "disclosure", 40);
        String eventToken = required(object, "eventToken", 8192);
        // isNull is true both for an absent key and for JSON null, and an empty string becomes
        // null in optionalUrl, so all three cases leave mediaUrl null.
        String mediaUrl = object.isNull("mediaUrl") ? null : optionalUrl(object.optString("mediaUrl", null));
        // A revision below 1, or a destination whose scheme is not https, http or tg (ignoring
        // case), rejects the whole decision; a link without a scheme parses to a null scheme and
        // fails too.
        if (revision < 1 || !isAllowedDestination(destinationUrl)) {
            throw new JSONException("Invalid XGram ad decision");
        }
        return new XGramAd(campaignId, revision, title, body, mediaUrl, destinationUrl,
                ctaLabel, advertiser, disclosure, eventToken);
    }

    /**
     * Length is measured after trimming, so "  ab  " counts as 2; a missing key makes getString
     * throw, and a whitespace-only value trims to empty and fails.
     */
    private static String required(JSONObject object, String name, int maxLength) throws JSONException {
        String value = object.getString(name).trim();
        if (TextUtils.isEmpty(value) || value.length() > maxLength) {
            throw new JSONException("Invalid " + name);
        }
        return value;
    }

    private static String optionalUrl(String value) throws JSONException {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        // Media links must be https, ignoring case; http is refused here even though the
        // destination check accepts it.
        if (!"https".equalsIgnoreCase(Uri.parse(value).getScheme())) {
            throw new JSONException("Invalid mediaUrl");
        }
        return value;
    }

    private static boolean isAllowedDestination(String value) {
        String scheme = Uri.parse(value).getScheme();
        return "https".equalsIgnoreCase(scheme)
                || "http".equalsIgnoreCase(scheme)
                || "tg".equalsIgnoreCase(scheme);
    }
}
